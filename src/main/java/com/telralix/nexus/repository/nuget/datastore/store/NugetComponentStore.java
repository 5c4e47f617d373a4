package com.telralix.nexus.repository.nuget.datastore.store;

import org.sonatype.nexus.repository.content.store.ComponentStore;

/**
 * NuGet component store.
 */
public class NugetComponentStore
    extends ComponentStore
{
}

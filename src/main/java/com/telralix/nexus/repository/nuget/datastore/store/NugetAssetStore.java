package com.telralix.nexus.repository.nuget.datastore.store;

import org.sonatype.nexus.repository.content.store.AssetStore;

/**
 * NuGet asset store.
 */
public class NugetAssetStore
    extends AssetStore
{
}

package com.telralix.nexus.repository.nuget.datastore.store;

import org.sonatype.nexus.repository.content.store.ContentRepositoryDAO;

/**
 * NuGet content repository data access.
 */
public interface NugetContentRepositoryDAO
    extends ContentRepositoryDAO
{
}

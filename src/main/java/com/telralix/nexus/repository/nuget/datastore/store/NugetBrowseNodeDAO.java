package com.telralix.nexus.repository.nuget.datastore.store;

import org.sonatype.nexus.repository.content.browse.store.BrowseNodeDAO;

/**
 * NuGet browse node data access.
 */
public interface NugetBrowseNodeDAO
    extends BrowseNodeDAO
{
}

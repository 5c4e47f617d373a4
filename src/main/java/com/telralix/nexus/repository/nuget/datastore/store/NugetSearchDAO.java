/*
 * Declares a NuGet search data access type that adds no members to SearchDAO.
 */
package com.telralix.nexus.repository.nuget.datastore.store;

import org.sonatype.nexus.repository.content.search.SearchDAO;

public interface NugetSearchDAO
    extends SearchDAO
{
}

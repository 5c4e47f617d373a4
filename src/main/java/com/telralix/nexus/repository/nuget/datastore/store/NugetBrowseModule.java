/*
 * Binds the generic browse store module to the NuGet browse node DAO under the "nuget" name.
 */
package com.telralix.nexus.repository.nuget.datastore.store;

import javax.inject.Named;

import org.sonatype.nexus.repository.content.browse.store.FormatBrowseModule;

@Named("nuget")
public class NugetBrowseModule
    extends FormatBrowseModule<NugetBrowseNodeDAO>
{
}

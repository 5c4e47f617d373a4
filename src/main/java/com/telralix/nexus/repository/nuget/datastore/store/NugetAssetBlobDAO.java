package com.telralix.nexus.repository.nuget.datastore.store;

import org.sonatype.nexus.repository.content.store.AssetBlobDAO;

/**
 * NuGet asset blob data access.
 */
public interface NugetAssetBlobDAO
    extends AssetBlobDAO
{
}

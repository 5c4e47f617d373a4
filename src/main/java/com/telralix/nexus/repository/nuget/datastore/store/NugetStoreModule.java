package com.telralix.nexus.repository.nuget.datastore.store;

import javax.inject.Named;

import org.sonatype.nexus.repository.content.store.AssetBlobStore;
import org.sonatype.nexus.repository.content.store.BespokeFormatStoreModule;
import org.sonatype.nexus.repository.content.store.ContentRepositoryStore;

/**
 * NuGet specific repository store module.
 */
@Named("nuget")
public class NugetStoreModule
    extends BespokeFormatStoreModule<
      ContentRepositoryStore<NugetContentRepositoryDAO>, NugetComponentStore, NugetAssetStore, AssetBlobStore<NugetAssetBlobDAO>>
{
}

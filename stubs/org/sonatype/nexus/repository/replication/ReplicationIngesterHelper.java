// Stand-in for the host's API: stores a replicated blob through the repository's replication facet, which it
// attaches (the format's one) the first time the repository receives a replication.
package org.sonatype.nexus.repository.replication;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.repository.storage.OrientReplicationFacetSupport;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named
@Singleton
public class ReplicationIngesterHelper
{
  private final RepositoryManager repositoryManager;

  private final Provider<OrientReplicationFacetSupport> replicationFacet;

  @Inject
  public ReplicationIngesterHelper(final RepositoryManager repositoryManager,
                                   final Provider<OrientReplicationFacetSupport> replicationFacet)
  {
    this.repositoryManager = repositoryManager;
    this.replicationFacet = replicationFacet;
  }

  public void replicate(final String repositoryName, final String path, final Blob blob) throws IOException {
    Repository repository = repositoryManager.get(repositoryName);
    OrientReplicationFacetSupport facet = facet(repository);
    UnitOfWork.begin(repository.facet(StorageFacet.class).txSupplier());
    try {
      StorageTx tx = UnitOfWork.currentTx();
      AssetBlob assetBlob = tx.createBlob(path, blob.getBytes(),
          java.util.List.of(HashAlgorithm.SHA1, HashAlgorithm.SHA512), blob.getHeaders().get("BlobStore.content-type"));
      facet.doReplicate(path, assetBlob, new NestedAttributesMap("attributes", new java.util.HashMap<>()),
          new NestedAttributesMap("attributes", new java.util.HashMap<>()));
    }
    finally {
      UnitOfWork.end();
    }
  }

  public boolean replicateDelete(final String repositoryName, final String path) throws IOException {
    Repository repository = repositoryManager.get(repositoryName);
    UnitOfWork.begin(repository.facet(StorageFacet.class).txSupplier());
    try {
      return facet(repository).doReplicateDelete(path);
    }
    finally {
      UnitOfWork.end();
    }
  }

  private OrientReplicationFacetSupport facet(final Repository repository) throws IOException {
    if (repository.optionalFacet(OrientReplicationFacetSupport.class).isEmpty()) {
      try {
        repository.attach(replicationFacet.get());
        repository.facet(OrientReplicationFacetSupport.class).init(repository.getConfiguration());
        repository.facet(OrientReplicationFacetSupport.class).start();
      }
      catch (Exception e) {
        throw new IOException(e);
      }
    }
    return repository.facet(OrientReplicationFacetSupport.class);
  }
}

// Stand-in for the host's API: reads the replicated blob and hands it, with the path it was stored under
// (its BlobStore.blob-name header), to the helper.
package org.sonatype.nexus.repository.replication;

import java.io.IOException;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;

public abstract class ReplicationIngesterSupport
    extends ComponentSupport
    implements ReplicationIngester
{
  private final BlobStoreManager blobStoreManager;

  private final ReplicationIngesterHelper replicationIngesterHelper;

  protected ReplicationIngesterSupport(final BlobStoreManager blobStoreManager,
                                       final ReplicationIngesterHelper replicationIngesterHelper)
  {
    this.blobStoreManager = blobStoreManager;
    this.replicationIngesterHelper = replicationIngesterHelper;
  }

  @Override
  public void ingestBlob(final String blobId, final String blobStoreName, final String repositoryName,
                         final String eventType) throws IOException
  {
    Blob blob = blobStoreManager.get(blobStoreName, blobId);
    String path = blob.getHeaders().get("BlobStore.blob-name");
    if ("DELETED".equals(eventType)) {
      replicationIngesterHelper.replicateDelete(repositoryName, path);
    }
    else {
      replicationIngesterHelper.replicate(repositoryName, path, blob);
    }
  }
}

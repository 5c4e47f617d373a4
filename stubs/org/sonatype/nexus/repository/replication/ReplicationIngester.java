// Stand-in for the host's API: takes a blob replicated from another instance into a repository of its format.
package org.sonatype.nexus.repository.replication;

import java.io.IOException;

public interface ReplicationIngester
{
  String getFormat();

  /**
   * A blob created ("CREATED") or deleted ("DELETED") in the blob store, for the repository.
   */
  void ingestBlob(String blobId, String blobStoreName, String repositoryName, String eventType) throws IOException;
}

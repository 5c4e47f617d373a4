/*
 * Fits NuGet into the replication ingester support as one injected singleton, which passes its
 * blob store manager and helper to the superclass and reports its format.
 */
package com.telralix.nexus.repository.nuget;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.replication.ReplicationIngester;
import org.sonatype.nexus.repository.replication.ReplicationIngesterHelper;
import org.sonatype.nexus.repository.replication.ReplicationIngesterSupport;

/**
 * The qualifier matches the string getFormat returns, so lookup by name and by format both give
 * "nuget".
 */
@Named("nuget")
@Singleton
public class NugetReplicationIngester
    extends ReplicationIngesterSupport
    implements ReplicationIngester
{

  @Inject
  public NugetReplicationIngester(
          final BlobStoreManager blobstoreManager,
          final ReplicationIngesterHelper replicationIngesterHelper
  )  {
    super(blobstoreManager, replicationIngesterHelper);
  }

  @Override
  public String getFormat() {
    return "nuget";
  }
}

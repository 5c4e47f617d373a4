// Stand-in for the host's API: an asset of the datastore-style storage.
package org.sonatype.nexus.repository.content;

public interface Asset
    extends RepositoryContent
{
  String path();

  boolean hasBlob();
}

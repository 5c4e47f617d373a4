// Stand-in for the host's API: the assets of a repository in the datastore-style storage.
package org.sonatype.nexus.repository.content.fluent;

public interface FluentAssets
{
  FluentAssetBuilder path(String path);
}

// Stand-in for the host's API: store of a format's asset blobs; the in-memory stand-in keeps no tables, so it has no members.
package org.sonatype.nexus.repository.content.store;

public abstract class AssetBlobStore<T extends AssetBlobDAO>
{
}

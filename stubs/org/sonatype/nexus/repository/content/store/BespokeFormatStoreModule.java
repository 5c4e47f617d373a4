// Stand-in for the host's API: module registering a format's own stores with the host; the in-memory stand-in keeps no tables, so it has no members.
package org.sonatype.nexus.repository.content.store;

public abstract class BespokeFormatStoreModule<R extends ContentRepositoryStore<?>, C extends ComponentStore, A extends AssetStore, B extends AssetBlobStore<?>>
{
}

// Stand-in for the host's API: the blob an asset of the datastore-style storage holds.
package org.sonatype.nexus.repository.content;

public interface AssetBlob
{
}

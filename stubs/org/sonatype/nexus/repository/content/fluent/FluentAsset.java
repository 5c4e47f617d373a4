// Stand-in for the host's API: an asset of the datastore-style storage, as the fluent API gives it.
package org.sonatype.nexus.repository.content.fluent;

import org.sonatype.nexus.repository.content.Asset;

public interface FluentAsset
    extends Asset
{
}

// Stand-in for the host's API: finds or saves an asset at a path, with its component and blob.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Optional;

import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public interface FluentAssetBuilder
{
  FluentAssetBuilder component(Component component);

  FluentAssetBuilder blob(TempBlob blob);

  FluentAsset save();

  Optional<FluentAsset> find();
}

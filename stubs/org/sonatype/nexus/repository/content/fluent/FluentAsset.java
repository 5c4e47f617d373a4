// Stand-in for the host's API: a stored asset: its content, attributes and cache state.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Optional;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.repository.view.Payload;

public interface FluentAsset
    extends Asset
{
  Content download();

  Optional<AssetBlob> blob();

  FluentAsset attach(TempBlob blob);

  FluentAsset markAsCached(CacheInfo cacheInfo);

  /**
   * Marks the asset cached with the cache info the content's attributes hold, if any.
   */
  FluentAsset markAsCached(Payload content);

  NestedAttributesMap attributes(String key);

  FluentAsset withAttribute(String key, Object value);

  Repository repository();

  boolean delete();
}

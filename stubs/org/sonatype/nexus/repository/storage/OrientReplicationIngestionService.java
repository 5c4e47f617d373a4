// Stand-in for the host's API: stores replicated components and assets in the unit of work's transaction.
package org.sonatype.nexus.repository.storage;

import java.util.Collections;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named
@Singleton
public class OrientReplicationIngestionService
{
  public Component replicateComponent(final Repository repository, final String name, final String version,
                                      @Nullable final String group, final NestedAttributesMap attributes)
  {
    StorageTx tx = UnitOfWork.currentTx();
    Query query = Query.builder().where("name").eq(name).and("version").eq(version).build();
    for (Component component : tx.findComponents(query, Collections.singletonList(repository))) {
      return component;
    }
    Component component = tx.createComponent(tx.findBucket(repository), repository.getFormat())
        .name(name).version(version).group(group);
    component.attributes().backing().putAll(attributes.backing());
    tx.saveComponent(component);
    return component;
  }

  public Asset replicateAsset(final Repository repository, final String path, final NestedAttributesMap attributes,
                              final AssetBlob assetBlob)
  {
    return replicateAsset(repository, path, attributes, assetBlob, null);
  }

  public Asset replicateAsset(final Repository repository, final String path, final NestedAttributesMap attributes,
                              final AssetBlob assetBlob, @Nullable final Component component)
  {
    StorageTx tx = UnitOfWork.currentTx();
    Asset asset = tx.findAssetWithProperty("name", path, tx.findBucket(repository));
    if (asset == null) {
      asset = (component == null ? tx.createAsset(tx.findBucket(repository), repository.getFormat())
          : tx.createAsset(tx.findBucket(repository), component)).name(path);
    }
    asset.attributes().backing().putAll(attributes.backing());
    tx.attachBlob(asset, assetBlob);
    tx.saveAsset(asset);
    return asset;
  }

  /**
   * Deletes the asset, and its component when it was the component's last; false when there is none.
   */
  public boolean replicateDeleteAsset(final Repository repository, final String path) {
    StorageTx tx = UnitOfWork.currentTx();
    Asset asset = tx.findAssetWithProperty("name", path, tx.findBucket(repository));
    if (asset == null) {
      return false;
    }
    tx.deleteAsset(asset);
    Component component = asset.componentId() == null ? null : tx.findComponent(asset.componentId());
    if (component != null && tx.firstAsset(component) == null) {
      tx.deleteComponent(component);
    }
    return true;
  }
}

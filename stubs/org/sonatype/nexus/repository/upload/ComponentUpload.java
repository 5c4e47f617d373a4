// Stand-in for the host's API: an upload of a component's files.
package org.sonatype.nexus.repository.upload;

import java.util.ArrayList;
import java.util.List;

public class ComponentUpload
{
  private final List<AssetUpload> assetUploads = new ArrayList<>();

  public List<AssetUpload> getAssetUploads() {
    return assetUploads;
  }
}

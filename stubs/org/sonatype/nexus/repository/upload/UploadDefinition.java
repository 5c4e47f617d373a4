// Stand-in for the host's API: what the host's upload screen asks for, for a format.
package org.sonatype.nexus.repository.upload;

import java.util.List;

public class UploadDefinition
{
  private final String format;

  private final boolean multipleUpload;

  private final List<String> componentFields;

  private final List<String> assetFields;

  public UploadDefinition(final String format, final boolean multipleUpload, final List<String> componentFields,
                          final List<String> assetFields)
  {
    this.format = format;
    this.multipleUpload = multipleUpload;
    this.componentFields = componentFields;
    this.assetFields = assetFields;
  }

  public String getFormat() {
    return format;
  }

  public boolean isMultipleUpload() {
    return multipleUpload;
  }

  public List<String> getComponentFields() {
    return componentFields;
  }

  public List<String> getAssetFields() {
    return assetFields;
  }
}

// Stand-in for the host's API: what the host's upload screen asks for, for a format.
package org.sonatype.nexus.repository.upload;

import java.util.List;

public class UploadDefinition
{
  private final String format;

  private final List<String> assetFields;

  public UploadDefinition(final String format, final boolean multipleUpload, final List<String> componentFields,
                          final List<String> assetFields)
  {
    this.format = format;
    this.assetFields = assetFields;
  }

  public String getFormat() {
    return format;
  }

  public List<String> getAssetFields() {
    return assetFields;
  }
}

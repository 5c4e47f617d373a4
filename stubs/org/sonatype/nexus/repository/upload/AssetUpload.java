// Stand-in for the host's API: one uploaded file.
package org.sonatype.nexus.repository.upload;

import org.sonatype.nexus.repository.view.Payload;

public class AssetUpload
{
  private Payload payload;

  public Payload getPayload() {
    return payload;
  }

  public void setPayload(final Payload payload) {
    this.payload = payload;
  }
}

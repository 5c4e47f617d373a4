// Stand-in for the host's API: what an upload stored.
package org.sonatype.nexus.repository.upload;

import java.util.List;

import org.sonatype.nexus.repository.view.Content;

public class UploadResponse
{
  private final Content content;

  private final List<String> componentIds;

  public UploadResponse(final Content content, final List<String> componentIds) {
    this.content = content;
    this.componentIds = componentIds;
  }

  public Content getContent() {
    return content;
  }

  public List<String> getComponentIds() {
    return componentIds;
  }
}

// Stand-in for the host's API: an asset the host's search found.
package org.sonatype.nexus.repository.search;

public class AssetSearchResult
{
  private String path;

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }
}

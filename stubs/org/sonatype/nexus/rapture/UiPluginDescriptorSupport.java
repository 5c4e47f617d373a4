// Stand-in for the host's API: what the host's UI reads of a plug-in's UI part.
package org.sonatype.nexus.rapture;

public class UiPluginDescriptorSupport
{
  private final String pluginId;

  private boolean hasStyle = true;

  private String namespace;

  private String configClassName;

  public UiPluginDescriptorSupport(final String pluginId) {
    this.pluginId = pluginId;
  }

  public String getPluginId() {
    return pluginId;
  }

  public boolean hasStyle() {
    return hasStyle;
  }

  public void setHasStyle(final boolean hasStyle) {
    this.hasStyle = hasStyle;
  }

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(final String namespace) {
    this.namespace = namespace;
  }

  public String getConfigClassName() {
    return configClassName;
  }

  public void setConfigClassName(final String configClassName) {
    this.configClassName = configClassName;
  }
}

// Stand-in for the host's API: writes a format's attributes on a component or asset of the datastore-style
// storage, under the format of the repository it belongs to.
package org.sonatype.nexus.repository.content.utils;

import java.util.Map;

import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;

public final class FormatAttributesUtils
{
  private FormatAttributesUtils() {
  }

  public static void setFormatAttributes(final FluentComponent component, final Map<String, Object> attributes) {
    attributes.forEach(component.attributes(component.repository().getFormat().getValue())::set);
  }

  public static void setFormatAttributes(final FluentAsset asset, final Map<String, Object> attributes) {
    attributes.forEach(asset.attributes(asset.repository().getFormat().getValue())::set);
  }
}

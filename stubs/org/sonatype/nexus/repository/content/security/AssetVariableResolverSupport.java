// Stand-in for the host's API: the variables of a format's assets (format, path and the format's
// coordinates) from a request, a stored asset, a search result or a source lookup.
package org.sonatype.nexus.repository.content.security;

import java.util.Map;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.search.AssetSearchResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.selector.VariableSource;
import org.sonatype.nexus.selector.VariableSourceBuilder;

public abstract class AssetVariableResolverSupport
    implements VariableResolverAdapter
{
  public VariableSource fromRequest(final Request request, final Repository repository) {
    VariableSourceBuilder builder = new VariableSourceBuilder()
        .set("format", repository.getFormat().getValue()).set("path", request.getPath());
    addFromRequest(builder, request);
    return builder.build();
  }

  public VariableSource fromAsset(final FluentAsset asset, final String format) {
    VariableSourceBuilder builder = new VariableSourceBuilder().set("format", format).set("path", asset.path());
    addFromAsset(builder, asset);
    return builder.build();
  }

  public VariableSource fromSearchResult(final ComponentSearchResult component, final AssetSearchResult asset,
                                         final String format)
  {
    VariableSourceBuilder builder = new VariableSourceBuilder().set("format", format).set("path", asset.getPath());
    addFromSearchResults(builder, component, asset);
    return builder.build();
  }

  public VariableSource fromSourceLookup(final Map<String, Object> asset, final String format) {
    VariableSourceBuilder builder = new VariableSourceBuilder().set("format", format).set("path", asset.get("name"));
    addFromSourceLookup(builder, asset);
    return builder.build();
  }

  @Override
  public VariableSource fromCoordinates(final String format, final String path, final Map<String, String> coordinates) {
    VariableSourceBuilder builder = new VariableSourceBuilder().set("format", format).set("path", path);
    addCoordinates(builder, coordinates);
    return builder.build();
  }

  protected void addCoordinates(final VariableSourceBuilder builder, final Map<String, String> coordinates) {
    coordinates.forEach((name, value) -> builder.set("coordinate." + name, value));
  }

  protected abstract void addFromRequest(VariableSourceBuilder builder, Request request);

  protected abstract void addFromAsset(VariableSourceBuilder builder, FluentAsset asset);

  protected abstract void addFromSearchResults(VariableSourceBuilder builder, ComponentSearchResult component,
                                               AssetSearchResult asset);

  protected abstract void addFromSourceLookup(VariableSourceBuilder builder, Map<String, Object> asset);
}

/*
 * Supplies NuGet "id" and "version" values to content-selector variable sources by parsing a
 * package path. Four entry points each feed a path into addNugetCoordinates: the "name" entry of a
 * source-lookup map, a search result's asset path, a request path, and a fluent asset's path. When
 * the parser returns null for a path, no coordinates are added.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.NugetPackagePathParser;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.security.AssetVariableResolverSupport;
import org.sonatype.nexus.repository.search.AssetSearchResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.selector.VariableSourceBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The adapter exposing Nuget coordinates for CSEL.
 */
@Component
@Qualifier("nuget")
@Scope(SCOPE_PROTOTYPE)
public class NugetVariableResolverAdapter
    extends AssetVariableResolverSupport
{
  private final NugetPackagePathParser nugetPackagePathParser;

  @Autowired
  public NugetVariableResolverAdapter(@Qualifier("nuget") final NugetPackagePathParser nugetPackagePathParser) {
    // The parser is the one qualified as "nuget", matching this adapter's own qualifier.
    this.nugetPackagePathParser = checkNotNull(nugetPackagePathParser);
  }

  @Override
  protected void addFromSourceLookup(final VariableSourceBuilder builder, final Map<String, Object> asset) {
    // The map's "name" value is used as the path. A missing entry gives null, which
    // addNugetCoordinates rejects with checkNotNull.
    addNugetCoordinates(builder, (String) asset.get("name"));
  }

  @Override
  protected void addFromSearchResults(final VariableSourceBuilder builder,
      final ComponentSearchResult component,
      final AssetSearchResult asset)
  {
    addNugetCoordinates(builder ,asset.getPath());
  }

  @Override
  protected void addFromRequest(final VariableSourceBuilder builder, final Request request) {
    // A null request fails here before getPath is called.
    checkNotNull(request);

    addNugetCoordinates(builder, request.getPath());
  }

  @Override
  protected void addFromAsset(final VariableSourceBuilder builder, final FluentAsset asset) {
    checkNotNull(asset);

    addNugetCoordinates(builder, asset.path());
  }

  private void addNugetCoordinates(final VariableSourceBuilder builder, final String path) {
    checkNotNull(builder);
    checkNotNull(path);

    // A null result means the parser found no coordinates in this path, and the builder is left
    // untouched.
    NugetPackageCoords coords = nugetPackagePathParser.parsePath(path);
    if (coords != null) {
      // The keys "id" and "version" are the variable names handed to addCoordinates.
      Map<String, String> coordMap = new HashMap<>();
      coordMap.put("id", coords.getId());
      coordMap.put("version", coords.getVersion());
      addCoordinates(builder, coordMap);
    }
  }
}

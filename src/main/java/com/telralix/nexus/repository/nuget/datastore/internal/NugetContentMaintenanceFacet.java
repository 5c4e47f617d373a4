/*
 * Removes a single asset from a NuGet repository and reports which paths it removed.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import java.util.Set;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.maintenance.ContentMaintenanceFacet;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Deletes a NuGet repository's assets; a component goes with its last asset.
 */
@Facet.Exposed
@Component
@Scope(SCOPE_PROTOTYPE)
public class NugetContentMaintenanceFacet
    extends FacetSupport
    implements ContentMaintenanceFacet
{
  @Override
  public Set<String> deleteAsset(final Asset asset) {
    // The asset must be a FluentAsset or the cast throws ClassCastException; the set holds the
    // asset's path when delete reports success and is empty otherwise, e.g. {/Foo/1.0.0} or {}.
    return ((FluentAsset) asset).delete() ? Set.of(asset.path()) : Set.of();
  }
}

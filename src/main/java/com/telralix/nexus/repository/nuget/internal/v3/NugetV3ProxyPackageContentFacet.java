/*
 * Looks inside the registration index the proxy stored for an id to find where a version's package
 * content lies upstream. The stored index is found at the local registration path, downloaded and
 * deserialised. Its leaves are then searched for the version.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import com.telralix.nexus.repository.nuget.datastore.NugetAssetUtils;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationIndex;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Finds where upstream a package's content lies from the registration index the proxy stored for its id.
 */
@Facet.Exposed
@Component
@Scope(SCOPE_PROTOTYPE)
public class NugetV3ProxyPackageContentFacet
    extends FacetSupport
{
  /**
   * The package content URL of the version's leaf in the stored registration index of the id.
   */
  public Optional<String> lookForPackageContentUrlInMetadataFiles(final String id, final String version) {
    // The lookup reads only what NugetContentFacet has already stored and fetches nothing
    // upstream.
    NugetContentFacet content = facet(NugetContentFacet.class);
    // The path is the local registration base, the lower-cased id and "index.json" joined. Pages
    // whose leaves are not inlined are skipped, versions are compared ignoring case, leaves
    // without packageContent are passed over, and the first match wins.
    return content.findAsset(NugetV3ProxyUtil.joinPath(NugetRouteConstants.REWRITE_PATH_BY_RESOURCE.get("RegistrationsBaseUrl"), id.toLowerCase(),
            "index.json"))
        .flatMap(content::download)
        .map(index -> {
          // Deserialisation runs inside a lambda, which cannot throw a checked exception.
          try {
            return NugetAssetUtils.deserialize(index, RegistrationIndex.class);
          }
          catch (IOException e) {
            // A corrupt stored index thus surfaces as UncheckedIOException to the caller, not as
            // an empty result.
            throw new UncheckedIOException(e);
          }
        })
        .flatMap(index -> index.getPages().stream()
            .flatMap(page -> page.getLeaves() == null ? Stream.empty() : page.getLeaves().stream())
            .filter(leaf -> version.equalsIgnoreCase(leaf.getCatalogEntry().getVersion()))
            .map(leaf -> leaf.getPackageContent())
            .filter(Objects::nonNull)
            .findFirst());
  }
}

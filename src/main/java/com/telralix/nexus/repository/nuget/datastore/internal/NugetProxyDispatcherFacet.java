/*
 * Routes a NuGet proxy repository's proxy operations to version-specific handling, choosing V2 or
 * V3 on each call from the repository configuration's "nugetProxy" attributes. For V2, the cache
 * lookup, storing, verification, URL choice and remote fetch go to NugetV2ProxyFacet, while the
 * inherited get, URL normalization and cache controller are kept. For V3, get, normalization,
 * cache control, cache lookup, storing, verification and URL choice go to NugetV3ProxyFacet, while
 * the inherited remote fetch is kept. The version is re-read from configuration in every method,
 * so the facet keeps no version state of its own.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.telralix.nexus.repository.nuget.NugetVersion;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2ProxyFacet;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2RemoteGalleryFacet;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.cache.CacheControllerHolder;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.proxy.ProxyFacetSupport;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Facet.Exposed
@Scope("prototype")
@Component
public class NugetProxyDispatcherFacet
        extends ProxyFacetSupport
{
    @Override
    public void invalidateProxyCaches() {
        // Base proxy caches are invalidated first for both versions; only V2 has an extra remote
        // gallery cache to clear, so the V3 case does nothing further.
        super.invalidateProxyCaches();
        NugetVersion nugetVersion = getNugetVersion();
        switch (nugetVersion) {
            case V2:
                facet(NugetV2RemoteGalleryFacet.class).invalidateCaches();
                break;
            case V3:
                break;
            default:
                // getNugetVersion only ever returns V2 or V3, so the shown code never reaches this
                // default; the same holds for every switch below.
                throw new UnsupportedOperationException("Unsupported nuget version " + nugetVersion);
        }
    }

    @Override
    public Content get(final Context context) throws IOException {
        NugetVersion nugetVersion = getNugetVersion();
        switch (nugetVersion) {
            case V2:
                // V2 keeps the inherited request flow, so the protected methods overridden below
                // are the ones that take part in it.
                return super.get(context);
            case V3:
                return facet(NugetV3ProxyFacet.class).get(context);
            default:
                throw new UnsupportedOperationException("Unsupported nuget version " + nugetVersion);
        }
    }

    // Calls the base proxy get directly, without dispatching on the nuget version
    public Content getSuper(final Context context) throws IOException {
        // Lets a caller run the inherited flow without re-entering the switch in get, which for V3
        // would hand the request back to NugetV3ProxyFacet.
        return super.get(context);
    }

    @Override
    protected URI normalizeURLPath(final URI remoteURI) {
        NugetVersion nugetVersion = getNugetVersion();
        switch (nugetVersion) {
            case V2:
                return super.normalizeURLPath(remoteURI);
            case V3:
                return facet(NugetV3ProxyFacet.class).normalizeURLPath(remoteURI);
            default:
                throw new UnsupportedOperationException("Unsupported nuget version " + nugetVersion);
        }
    }

    @Nullable
    @Override
    protected Content getCachedContent(final Context context) throws IOException {
        NugetVersion nugetVersion = getNugetVersion();
        switch (nugetVersion) {
            case V2:
                // Both versions look up cached content in their own facet; neither uses the
                // inherited lookup.
                return facet(NugetV2ProxyFacet.class).getCachedContent(context);
            case V3:
                return facet(NugetV3ProxyFacet.class).getCachedContent(context);
            default:
                throw new UnsupportedOperationException("Unsupported nuget version " + nugetVersion);
        }
    }

    @Override
    protected Content store(final Context context, final Content content) throws IOException {
        NugetVersion nugetVersion = getNugetVersion();
        switch (nugetVersion) {
            case V2:
                return facet(NugetV2ProxyFacet.class).store(context, content);
            case V3:
                return facet(NugetV3ProxyFacet.class).store(context, content);
            default:
                throw new UnsupportedOperationException("Unsupported nuget version " + nugetVersion);
        }
    }

    @Override
    protected void indicateVerified(
            final Context context, final Content content, final CacheInfo cacheInfo) throws IOException {
        NugetVersion nugetVersion = getNugetVersion();
        switch (nugetVersion) {
            case V2:
                facet(NugetV2ProxyFacet.class).indicateVerified(context, content, cacheInfo);
                break;
            case V3:
                facet(NugetV3ProxyFacet.class).indicateVerified(context, content, cacheInfo);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported nuget version " + nugetVersion);
        }
    }

    @Nonnull
    @Override
    protected CacheController getCacheController(@Nonnull final Context context ) {
        NugetVersion nugetVersion = getNugetVersion();
        switch (nugetVersion) {
            case V2:
                // V2 uses the inherited controller, while V3 lets its facet decide which
                // controller applies to the request.
                return super.getCacheController(context);
            case V3:
                return facet(NugetV3ProxyFacet.class).getCacheController(context);
            default:
                throw new UnsupportedOperationException("Unsupported nuget version " + nugetVersion);
        }
    }
    public CacheControllerHolder getCacheControllerHolder() {
      // Exposes the inherited holder field to other classes through a public getter.
      return cacheControllerHolder;
    }


    /**
     * Not an override: it picks the remote URL for a request by delegating to the facet for the
     * configured version.
     */
    protected String getUrl(@Nonnull final Context context) {
        NugetVersion nugetVersion = getNugetVersion();
        switch (nugetVersion) {
            case V2:
                return facet(NugetV2ProxyFacet.class).getUrl(context);
            case V3:
                return facet(NugetV3ProxyFacet.class).getUrl(context);
            default:
                throw new UnsupportedOperationException("Unsupported nuget version " + nugetVersion);
        }
    }


    @Override
    @Nullable
    protected Content fetch(final Context context, final Content stale) throws IOException {
        NugetVersion nugetVersion = getNugetVersion();
        switch (nugetVersion) {
            case V2:
                // Here the split is reversed from get: V2 fetches through its facet, while V3 uses
                // the inherited fetch.
                return facet(NugetV2ProxyFacet.class).fetch(context, stale);
            case V3:
                return super.fetch(context, stale);
            default:
                throw new UnsupportedOperationException("Unsupported nuget version " + nugetVersion);
        }
    }


    @Override
    public Content fetch(
            final String url,
            final Context context,
            @Nullable final Content stale)
            throws IOException
    {
        // A null url returns null, meaning no content, without calling the inherited fetch.
        if(url == null) {
            return null;
        }
        return super.fetch(url, context, stale);
    }

    public NugetVersion getNugetVersion()
    {
        // Reads the "nugetVersion" attribute as a String; it may be absent, in which case the
        // result is null.
        String nugetVersionAttribute = getRepository().getConfiguration().attributes("nugetProxy").get("nugetVersion", String.class);
        // The match is exact and case-sensitive: "V3" gives V3, while null, "v3", "V2" or any
        // other text falls through to V2.
        if (NugetVersion.V3.name().equals(nugetVersionAttribute)) {
            return NugetVersion.V3;
        }
        return NugetVersion.V2;
    }
}

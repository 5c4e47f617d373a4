/*
 * Plugs ProxyFacetSupport's cache cycle into the repository's OrientNugetV3ProxyFacetImpl. Cached
 * lookup, storing, verification marking, URL building and fetching are all forwarded to that
 * facet, which must be attached to the same repository. The public three-argument fetch is the way
 * to reach the base class's upstream download with an explicit URL.
 */
package com.telralix.nexus.repository.nuget.internal.orient

import com.telralix.nexus.repository.nuget.internal.NugetProxy
import com.telralix.nexus.repository.nuget.internal.v3.orient.OrientNugetV3ProxyFacetImpl

import javax.annotation.Nullable
import javax.inject.Named

import org.sonatype.nexus.repository.Facet
import org.sonatype.nexus.repository.cache.CacheInfo
import org.sonatype.nexus.repository.proxy.ProxyFacetSupport
import org.sonatype.nexus.repository.view.Content
import org.sonatype.nexus.repository.view.Context

/**
 * Orient NuGet proxy facet: the V3 proxy facet says where each asset lives upstream and how it is
 * stored, and this facet fetches it.
 */
@Named
@Facet.Exposed
class OrientNugetProxyFacet
    extends ProxyFacetSupport
{
  @Override
  protected Content getCachedContent(final Context context) throws IOException {
    return nugetFacet().getItem(context)
  }

  @Override
  protected Content store(final Context context, final Content content) throws IOException {
    return nugetFacet().storeItem(context, content)
  }

  @Override
  protected void indicateVerified(final Context context, final Content content, final CacheInfo cacheInfo)
      throws IOException
  {
    nugetFacet().setCacheInfo(context, content, cacheInfo)
  }

  @Override
  protected String getUrl(final Context context) {
    return nugetFacet().getUrl(context)
  }

  @Nullable
  @Override
  protected Content fetch(final Context context, @Nullable final Content stale) throws IOException {
    return nugetFacet().fetch(context, stale)
  }

  @Nullable
  @Override
  Content fetch(final String url, final Context context, @Nullable final Content stale) throws IOException {
    // A null URL gives null without contacting upstream, which means nothing was fetched.
    return url != null ? super.fetch(url, context, stale) : null
  }

  private NugetProxy nugetFacet() {
    // The V3 facet is looked up on every call rather than kept in a field.
    return facet(OrientNugetV3ProxyFacetImpl)
  }
}

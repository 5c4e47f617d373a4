// Stand-in for the host's API: a proxy facet that serves stored content and fetches what is missing
// from the remote URL of the repository's "proxy" configuration, over HTTP with the JDK client.
package org.sonatype.nexus.repository.proxy;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.time.Duration;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.cache.CacheControllerHolder;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;

import org.joda.time.DateTime;

public abstract class ProxyFacetSupport
    extends FacetSupport
    implements ProxyFacet
{
  private static final HttpClient CLIENT = HttpClient.newBuilder()
      .followRedirects(HttpClient.Redirect.NORMAL).build();

  protected CacheControllerHolder cacheControllerHolder;

  private ProxyRepositoryConfiguration configuration;

  /**
   * Reads "proxy": remoteUrl, and contentMaxAge and metadataMaxAge in minutes (default 1440, -1 for never).
   */
  @Override
  protected void doConfigure(final Configuration config) throws Exception {
    Map<String, Object> proxy = config.attributes("proxy").backing();
    configuration = new ProxyRepositoryConfiguration(URI.create((String) proxy.get("remoteUrl")),
        minutes(proxy.get("contentMaxAge")), minutes(proxy.get("metadataMaxAge")));
    cacheControllerHolder = new CacheControllerHolder(new CacheController(configuration.getContentMaxAge()),
        new CacheController(configuration.getMetadataMaxAge()));
  }

  private static Duration minutes(@Nullable final Object value) {
    return Duration.ofMinutes(value == null ? 1440 : Long.parseLong(value.toString()));
  }

  /**
   * Cached content while it is fresh; else the remote's, stored; else the stale cached content, if any.
   */
  @Nullable
  @Override
  public Content get(final Context context) throws IOException {
    Content content = getCachedContent(context);
    if (content != null && !getCacheController(context).isStale(content.getAttributes().get(CacheInfo.class))) {
      return content;
    }
    // An IOException from the fetch propagates even when stale content exists, whereas the host's
    // facet serves the stale content.
    Content remote = fetch(context, content);
    return remote == null ? content : store(context, remote);
  }

  @Override
  public URI getRemoteUrl() {
    return configuration.getRemoteUrl();
  }

  @Override
  public ProxyRepositoryConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * Always the content controller, so metadata ages by contentMaxAge too; the host picks it by the
   * request's content type.
   */
  protected CacheController getCacheController(final Context context) {
    return cacheControllerHolder.require(CacheControllerHolder.CacheType.CONTENT);
  }

  /**
   * Empty here; the host's facet marks stored content stale.
   */
  public void invalidateProxyCaches() {
  }

  protected URI normalizeURLPath(final URI remoteURI) {
    return remoteURI;
  }

  @Nullable
  protected Content fetch(final Context context, @Nullable final Content stale) throws IOException {
    return fetch(getUrl(context), context, stale);
  }

  @Nullable
  protected Content fetch(final String url, final Context context, @Nullable final Content stale) throws IOException {
    URI uri = normalizeURLPath(getRemoteUrl()).resolve(url);
    try {
      // A plain GET without the stale content's conditional headers, and indicateVerified is never
      // called, unlike the host, which revalidates on 304.
      HttpResponse<byte[]> response = CLIENT.send(HttpRequest.newBuilder(uri).GET().build(),
          HttpResponse.BodyHandlers.ofByteArray());
      if (response.statusCode() != 200) {
        return null;
      }
      Content content = new Content(new BytesPayload(response.body(),
          response.headers().firstValue("Content-Type").orElse(null)));
      content.getAttributes().set(CacheInfo.class, new CacheInfo(DateTime.now(), null));
      return content;
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
  }

  @Nullable
  protected abstract Content getCachedContent(Context context) throws IOException;

  protected abstract Content store(Context context, Content content) throws IOException;

  protected abstract void indicateVerified(Context context, Content content, CacheInfo cacheInfo) throws IOException;

  protected abstract String getUrl(Context context);
}

package com.telralix.nexus.repository.nuget.datastore.internal.v2;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import com.telralix.nexus.repository.nuget.NugetVersion;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.datastore.internal.NugetProxyDispatcherFacet;
import com.telralix.nexus.repository.nuget.internal.NugetDataUtils;
import com.telralix.nexus.repository.nuget.internal.NugetFeedFetcher;
import com.telralix.nexus.repository.nuget.odata.ODataFeedUtils;
import com.telralix.nexus.repository.nuget.odata.ODataQueryParams;
import com.telralix.nexus.repository.nuget.odata.ODataTemplates;
import com.telralix.nexus.repository.nuget.odata.ODataUtils;
import com.telralix.nexus.repository.nuget.v2.NugetV2CachingGalleryFacet;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The V2 gallery of a proxy: each feed is read from the remote's feed of the same operation and query, its
 * entries' metadata stored (so that a later download knows where the package lies upstream), and written
 * again with this repository's links. A group's gallery reads through its V2 members' galleries.
 */
@Facet.Exposed
@Component
@Scope(SCOPE_PROTOTYPE)
public class NugetV2RemoteGalleryFacet
    extends FacetSupport
    implements NugetV2GalleryFacet, NugetV2CachingGalleryFacet
{
  private final NugetFeedFetcher fetcher;

  @Autowired
  public NugetV2RemoteGalleryFacet(final NugetFeedFetcher fetcher) {
    this.fetcher = fetcher;
  }

  @Override
  public Optional<String> entry(final String base, final String id, final String version) {
    return fetchEntries(entryPath(id, version), Map.of()).stream().findFirst()
        .map(entry -> ODataFeedUtils.entry(toData(entry, base)));
  }

  @Override
  public String feed(final String base, final String operation, final Map<String, String> query) {
    StringBuilder feed = new StringBuilder(ODataFeedUtils.feedHead(base, operation.replace("()", "")));
    for (Map<String, String> entry : fetchEntries(operation, query)) {
      feed.append(ODataTemplates.interpolate(ODataTemplates.NUGET_ENTRY, toData(entry, base)));
    }
    return feed.append("</feed>").toString();
  }

  /**
   * The remote's count, none when the remote gives none; a group's is that of its feed (the operation without "/$count").
   */
  @Override
  public int count(final String operation, final Map<String, String> query) {
    if (isGroup()) {
      return fetchEntries(operation.replace("/$count", ""), query).size();
    }
    String count = fetchText(operation, query);
    return count == null ? 0 : Integer.parseInt(count.trim());
  }

  @Override
  public String packageVersions(final String id, final Map<String, String> query) {
    boolean includePrerelease =
        Boolean.parseBoolean(query.getOrDefault(ODataQueryParams.INCLUDE_PRERELEASE_PARAM, "false"));
    return ODataUtils.asJson(fetchEntries("FindPackagesById()", Map.of("id", "'" + id + "'")).stream()
        .filter(entry -> includePrerelease || !NugetDataUtils.isPrerelease(entry))
        .map(NugetDataUtils::normalizeVersion)
        .collect(Collectors.toList()));
  }

  /**
   * The distinct ids of the remote's search for the partial id.
   */
  @Override
  public List<String> packageIds(final Map<String, String> query) {
    String partialId = query.getOrDefault("partialId", "");
    Map<String, String> search = new HashMap<>();
    search.put("searchTerm", "'" + partialId + "'");
    search.put(ODataQueryParams.INCLUDE_PRERELEASE_PARAM, query.getOrDefault(ODataQueryParams.INCLUDE_PRERELEASE_PARAM, "false"));
    return fetchEntries("Search()", search).stream()
        .map(entry -> entry.get("ID"))
        .filter(id -> id.toLowerCase().startsWith(partialId.toLowerCase()))
        .distinct()
        .collect(Collectors.toList());
  }

  /**
   * Where the remote keeps the package's content: read from the remote's entry of it unless stored already;
   * null when the remote has no such package.
   */
  public String location(final String id, final String version) {
    Optional<String> stored = facet(NugetContentFacet.class).findComponent(id, version)
        .map(component -> (String) component.attributes("nuget").get("location"));
    return stored.orElseGet(() -> fetchEntries(entryPath(id, version), Map.of()).stream()
        .findFirst().map(entry -> entry.get("LOCATION")).orElse(null));
  }

  /**
   * Feeds are read from the remote on each request, so there is no cached feed to drop.
   */
  @Override
  public void invalidateCaches() {
    log.debug("No cached feeds to invalidate on {}", getRepository().getName());
  }

  private static String entryPath(final String id, final String version) {
    return "Packages(Id='" + id + "',Version='" + version + "')";
  }

  private List<Map<String, String>> fetchEntries(final String path, final Map<String, String> query) {
    if (isGroup()) {
      Map<String, Map<String, String>> entries = new LinkedHashMap<>();
      v2Members().forEach(member -> member.fetchEntries(path, query)
          .forEach(entry -> entries.putIfAbsent(entry.get("ID").toLowerCase() + "/" + entry.get("VERSION"), entry)));
      return new ArrayList<>(entries.values());
    }
    List<Map<String, String>> entries = new ArrayList<>();
    try {
      fetcher.cachePackageFeed(getRepository(), remote(path, query), false, entry -> {
        putMetadata(entry);
        entries.add(entry);
      });
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return entries;
  }

  private boolean isGroup() {
    return optionalFacet(GroupFacet.class).isPresent();
  }

  /**
   * The galleries of the group's members that are V2 proxies.
   */
  private List<NugetV2RemoteGalleryFacet> v2Members() {
    return facet(GroupFacet.class).leafMembers().stream()
        .filter(member -> member.optionalFacet(NugetProxyDispatcherFacet.class)
            .map(NugetProxyDispatcherFacet::getNugetVersion).orElse(null) == NugetVersion.V2)
        .map(member -> member.facet(NugetV2RemoteGalleryFacet.class))
        .collect(Collectors.toList());
  }

  private String fetchText(final String path, final Map<String, String> query) {
    try {
      return fetcher.fetchText(remote(path, query));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private URI remote(final String path, final Map<String, String> query) {
    String queryString = ODataUtils.queryString(query);
    URI remoteUrl = facet(ProxyFacet.class).getRemoteUrl();
    String root = remoteUrl.toString().endsWith("/") ? remoteUrl.toString() : remoteUrl + "/";
    return URI.create(root + path.replace("'", "%27") + (queryString.isEmpty() ? "" : "?" + queryString));
  }

  /**
   * Stores the component of the entry's package, with its nuget attributes and where the remote keeps it.
   */
  private void putMetadata(final Map<String, String> entry) {
    String id = entry.get("ID");
    String version = NugetDataUtils.normalizeVersion(entry);
    NugetContentFacet content = facet(NugetContentFacet.class);
    content.packageAsset(id, version);
    Map<String, Object> nuget = new LinkedHashMap<>(NugetDataUtils.toAttributes(entry));
    content.findComponent(id, version).ifPresent(component -> component.withAttribute("nuget", nuget));
  }

  private static Map<String, Object> toData(final Map<String, String> entry, final String base) {
    Map<String, Object> data = new HashMap<>(entry);
    data.put("BASEURI", base);
    data.put("LOCATION", base + "/" + entry.get("ID") + "/" + entry.get("VERSION"));
    return data;
  }
}

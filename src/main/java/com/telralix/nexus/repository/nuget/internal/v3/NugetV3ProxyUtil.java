package com.telralix.nexus.repository.nuget.internal.v3;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.Certificate;
import com.telralix.nexus.repository.nuget.v3.models.PageLeaf;
import com.telralix.nexus.repository.nuget.v3.models.RepositorySignaturesIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Context;

import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.REWRITE_PATH_BY_RESOURCE;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.SEARCH_ROUTE_TOKEN_PATTERN;

/**
 * URL and path helpers shared by the NuGet V3 facets.
 */
public final class NugetV3ProxyUtil
{
  private NugetV3ProxyUtil() {
  }

  /**
   * The value without its leading and trailing slashes.
   */
  public static String trimSlashes(final String value) {
    int start = 0;
    int end = value.length();
    while (start < end && value.charAt(start) == '/') {
      start++;
    }
    while (end > start && value.charAt(end - 1) == '/') {
      end--;
    }
    return value.substring(start, end);
  }

  /**
   * Joins the parts with single slashes; the first part keeps its leading slashes (a scheme or a root).
   */
  public static String joinPath(final String... parts) {
    StringBuilder path = new StringBuilder(parts[0].replaceAll("/+$", ""));
    for (int i = 1; i < parts.length; i++) {
      path.append('/').append(trimSlashes(parts[i]));
    }
    return path.toString();
  }

  /**
   * The upstream's service index as this repository serves it: each resource it proxies gets an id at this
   * repository and keeps the upstream's id as its remote URL; the others stay as they are.
   */
  public static ServiceIndex buildNxrmServiceIndex(final ServiceIndex serviceIndex, final String repositoryUrl) {
    List<ServiceResource> resources = new ArrayList<>();
    int searchResources = 0;
    for (ServiceResource resource : serviceIndex.getResources()) {
      resources.add(toNxrmResource(resource, repositoryUrl, searchResources));
      if (SEARCH_ROUTE_TOKEN_PATTERN.equals(REWRITE_PATH_BY_RESOURCE.get(resource.getName()))) {
        searchResources++;
      }
    }
    ServiceIndex nxrmIndex = new ServiceIndex();
    nxrmIndex.setVersion(serviceIndex.getVersion());
    nxrmIndex.setResources(resources);
    return nxrmIndex;
  }

  /**
   * The service index as the upstream gave it: each proxied resource at its upstream URL again.
   */
  public static ServiceIndex toUpstreamServiceIndex(final ServiceIndex serviceIndex) {
    ServiceIndex upstreamIndex = new ServiceIndex();
    upstreamIndex.setVersion(serviceIndex.getVersion());
    upstreamIndex.setResources(serviceIndex.getResources().stream().map(resource -> {
      ServiceResource upstreamResource = new ServiceResource();
      upstreamResource.setId(resource.getRemoteUrl() != null ? resource.getRemoteUrl() : resource.getId());
      upstreamResource.setType(resource.getType());
      upstreamResource.setComment(resource.getComment());
      return upstreamResource;
    }).collect(Collectors.toList()));
    return upstreamIndex;
  }

  /**
   * A registration page's id at this repository: its path under the upstream's registrations resource, under
   * this repository's (a page inside the index, "...#page/...", stays beside it; a page of its own,
   * "{id}/page/{lower}/{upper}.json", is where the page route answers).
   */
  public static String rewritePageId(final String remotePageId, final ServiceIndex serviceIndex) {
    return buildProxyUrl(remotePageId, serviceIndex);
  }

  /**
   * Points a page leaf and its package content at this repository; its catalog entry stays upstream, as this
   * repository serves no catalog.
   */
  public static void rewritePageLeafUrls(final String repositoryUrl, final PageLeaf leaf,
                                         final ServiceIndex serviceIndex)
  {
    leaf.setId(buildProxyUrl(leaf.getId(), serviceIndex));
    leaf.setPackageContent(buildProxyUrl(leaf.getPackageContent(), serviceIndex));
  }

  private static ServiceResource toNxrmResource(final ServiceResource resource, final String repositoryUrl,
                                                final int number)
  {
    String path = REWRITE_PATH_BY_RESOURCE.get(resource.getName());
    if (path == null || resource.getRemoteUrl() != null) {
      return resource;
    }
    ServiceResource nxrmResource = new ServiceResource();
    nxrmResource.setType(resource.getType());
    nxrmResource.setComment(resource.getComment());
    nxrmResource.setRemoteUrl(resource.getId());
    // A resource that is a document (the repository signatures index) is served at the same file name,
    // under the version its type names; the others are bases that paths are joined to.
    if (resource.getId().endsWith(".json")) {
      String typeVersion = resource.getType().substring(resource.getType().lastIndexOf('/') + 1);
      String fileName = resource.getId().substring(resource.getId().lastIndexOf('/') + 1);
      nxrmResource.setId(joinPath(repositoryUrl, path, typeVersion, fileName));
    }
    // The search route takes the number of the upstream's search resource it stands for.
    else if (SEARCH_ROUTE_TOKEN_PATTERN.equals(path)) {
      nxrmResource.setId(joinPath(repositoryUrl, path, Integer.toString(number)));
    }
    else {
      nxrmResource.setId(joinPath(repositoryUrl, path) + "/");
    }
    return nxrmResource;
  }

  /**
   * The path, under the repository, of the first resource of the name that its service index places there.
   */
  public static Optional<String> localResourcePath(final Repository repository, final ServiceIndex serviceIndex,
                                                   final String name)
  {
    return serviceIndex.getResources().stream()
        .filter(resource -> name.equals(resource.getName()))
        .map(ServiceResource::getId)
        .filter(id -> id.startsWith(repository.getUrl()))
        .map(id -> id.substring(repository.getUrl().length()))
        .findFirst();
  }

  /**
   * The proxied resource whose upstream URL the given URL lies under.
   */
  public static Optional<ServiceResource> getResourceForRemote(final String url, final ServiceIndex serviceIndex) {
    return serviceIndex.getResources().stream()
        .filter(resource -> resource.getRemoteUrl() != null && url.startsWith(resource.getRemoteUrl()))
        .findFirst();
  }

  /**
   * The upstream URL as this repository serves it, or the URL itself when no proxied resource holds it.
   */
  public static String buildProxyUrl(final String url, final ServiceIndex serviceIndex) {
    return getResourceForRemote(url, serviceIndex)
        .map(resource -> joinPath(resource.getId(), url.substring(resource.getRemoteUrl().length())))
        .orElse(url);
  }

  /**
   * The upstream URL of the proxied resource the request came to.
   */
  public static URI buildRemoteUri(final Context context) throws IOException, URISyntaxException {
    return buildRemoteUriOptional(context).orElseThrow(() -> noResource(context));
  }

  /**
   * The upstream URL of the proxied resource the request came to; empty when the service index lists none.
   */
  public static Optional<URI> buildRemoteUriOptional(final Context context) throws IOException, URISyntaxException {
    Optional<ServiceResource> resource = requestResource(context);
    return resource.isPresent() ? Optional.of(new URI(resource.get().getRemoteUrl())) : Optional.empty();
  }

  /**
   * The path under the upstream URL of the proxied resource the request came to.
   */
  public static URI buildRemoteUri(final Context context, final String path) throws IOException, URISyntaxException {
    return buildRemoteUriOptional(context, path).orElseThrow(() -> noResource(context));
  }

  public static Optional<URI> buildRemoteUriOptional(final Context context, final String path)
      throws IOException, URISyntaxException
  {
    Optional<ServiceResource> resource = requestResource(context);
    return resource.isPresent() ? Optional.of(new URI(joinPath(resource.get().getRemoteUrl(), path))) : Optional.empty();
  }

  private static Optional<ServiceResource> requestResource(final Context context) throws IOException {
    Repository repository = context.getRepository();
    String requestUrl = joinPath(repository.getUrl(), context.getRequest().getPath());
    ServiceIndex serviceIndex = repository.facet(NugetV3ServiceIndexFacet.class).getServiceIndex();
    return serviceIndex.getResources().stream()
        .filter(resource -> resource.getRemoteUrl() != null)
        .filter(resource -> requestUrl.equals(resource.getId()) || requestUrl.startsWith(joinPath(resource.getId(), "")))
        .findFirst();
  }

  private static IllegalStateException noResource(final Context context) {
    return new IllegalStateException("No upstream resource for " + context.getRequest().getPath());
  }

  /**
   * Points each certificate of the index at this repository, beside the index's own path.
   */
  public static void rewriteRepositorySignaturesIndex(final RepositorySignaturesIndex index,
                                                      final String repositorySignaturesPath,
                                                      final String repositoryUrl)
  {
    String indexPath = trimSlashes(repositorySignaturesPath);
    String versionPath = indexPath.contains("/") ? indexPath.substring(0, indexPath.lastIndexOf('/')) : "";
    String basePath = versionPath.contains("/") ? versionPath.substring(0, versionPath.lastIndexOf('/')) : "";
    for (Certificate certificate : index.getSigningCertificates()) {
      String contentUrl = certificate.getContentUrl();
      String fileName = contentUrl.substring(contentUrl.lastIndexOf('/') + 1);
      certificate.setContentUrl(joinPath(repositoryUrl, basePath, "certificates", fileName));
    }
  }
}

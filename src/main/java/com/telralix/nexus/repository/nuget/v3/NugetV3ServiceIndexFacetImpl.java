package com.telralix.nexus.repository.nuget.v3;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.inject.Named;

import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import org.sonatype.nexus.repository.FacetSupport;

import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.joinPath;

/**
 * The V3 service index of a hosted or group repository: its package base address, registrations and search, each at
 * this repository's URL. It is built on each call, so there is nothing stored to invalidate or remove.
 */
@Named
public class NugetV3ServiceIndexFacetImpl
    extends FacetSupport
    implements NugetV3ServiceIndexFacet
{
  private static final String SERVICE_INDEX_VERSION = "3.0.0";

  @Override
  public ServiceIndex getServiceIndex() {
    List<ServiceResource> resources = new ArrayList<>();
    Stream.of(PackageBaseAddress.values()).forEach(type -> resources.add(resource(type)));
    Stream.of(RegistrationsBaseUrl.values()).forEach(type -> resources.add(resource(type)));
    Stream.of(SearchQueryService.values()).forEach(type -> resources.add(resource(type)));
    ServiceIndex serviceIndex = new ServiceIndex();
    serviceIndex.setVersion(SERVICE_INDEX_VERSION);
    serviceIndex.setResources(resources);
    return serviceIndex;
  }

  private ServiceResource resource(final NugetServiceType type) {
    ServiceResource resource = new ServiceResource();
    // A client joins paths to the bases, and its query string to the search URL itself.
    String id = joinPath(getRepository().getUrl(), type.getPath());
    resource.setId(type instanceof SearchQueryService ? id : id + "/");
    resource.setType(type.getType());
    return resource;
  }

  @Override
  public void invalidateServiceIndex() {
    // built on each call
  }

  @Override
  public void removeServiceIndex() {
    // built on each call
  }
}

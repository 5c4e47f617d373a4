/*
 * Checks the V3 helpers that need no running repository. These are the semantic-version
 * comparator, the slash handling of path joins, and the rewriting of an upstream service index and
 * its signatures index. The rewriting points resource ids at this repository while keeping the
 * upstream URLs for fetching.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.telralix.nexus.repository.nuget.v3.models.Certificate;
import com.telralix.nexus.repository.nuget.v3.models.RepositorySignaturesIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The V3 rules the routes rest on: version order, paths, and the rewriting of an upstream's URLs.
 */
public class NugetV3RulesTest
{
  @Test
  public void semVerOrder() {
    // Expected order: fewer label parts come first (alpha before alpha.1), numeric parts compare
    // as numbers (beta.2 before beta.11) and rank before text (alpha.1 before alpha.beta). A
    // release follows its prereleases, and 1.10.0 after 1.0.1 shows numeric order of the core
    // parts.
    List<String> ordered = asList("1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta.2",
        "1.0.0-beta.11", "1.0.0-rc.1", "1.0.0", "1.0.1", "1.10.0");
    List<String> shuffled = new ArrayList<>(ordered);
    Collections.reverse(shuffled);
    shuffled.sort(NugetV3SemVerComparator.INSTANCE);
    assertEquals(ordered, shuffled);
    assertEquals(0, NugetV3SemVerComparator.INSTANCE.compare("1.0", "1.0.0+build"));
    assertEquals(1, NugetV3SemVerComparator.INSTANCE.compare("1.0.0.1", "1.0"));
  }

  @Test
  public void pathsJoinWithSingleSlashes() {
    // Slashes at each join collapse to one, and a leading slash on the first part is kept, while
    // trimSlashes strips all leading and trailing ones.
    assertEquals("http://h/repo/v3/content/foo/index.json",
        NugetV3ProxyUtil.joinPath("http://h/repo/", "/v3/content/", "foo", "index.json"));
    assertEquals("/v3/registration/foo", NugetV3ProxyUtil.joinPath("/v3/registration/", "foo"));
    assertEquals("a/b", NugetV3ProxyUtil.trimSlashes("//a/b/"));
  }

  @Test
  public void upstreamIndexIsServedAtThisRepository() {
    ServiceIndex upstream = new ServiceIndex();
    upstream.setResources(asList(resource("https://up/v3/flat/", "PackageBaseAddress/3.0.0"),
        resource("https://up/v3/search", "SearchQueryService/3.0.0-rc"),
        resource("https://up/sigs/4.7.0/index.json", "RepositorySignatures/4.7.0"),
        resource("https://up/stats", "Catalog/3.0.0")));
    // Known types get ids at this repository, and their upstream URL is kept as remoteUrl: content
    // at /v3/content/, search at /v3/query/0, signatures under /v3/repository-signatures/ with the
    // version folder kept. The Catalog type keeps its upstream id and gets no remoteUrl.
    ServiceIndex index = NugetV3ProxyUtil.buildNxrmServiceIndex(upstream, "http://me/repository/p");
    assertEquals("http://me/repository/p/v3/content/", index.getResources().get(0).getId());
    assertEquals("https://up/v3/flat/", index.getResources().get(0).getRemoteUrl());
    assertEquals("http://me/repository/p/v3/query/0", index.getResources().get(1).getId());
    assertEquals("http://me/repository/p/v3/repository-signatures/4.7.0/index.json", index.getResources().get(2).getId());
    assertEquals("https://up/stats", index.getResources().get(3).getId());
    assertNull(index.getResources().get(3).getRemoteUrl());
    // A URL under a resource's remoteUrl is moved onto that resource's local id; one under no
    // remoteUrl comes back unchanged.
    assertEquals("http://me/repository/p/v3/content/foo/1.0.0/foo.1.0.0.nupkg",
        NugetV3ProxyUtil.buildProxyUrl("https://up/v3/flat/foo/1.0.0/foo.1.0.0.nupkg", index));
    assertEquals("https://elsewhere/x", NugetV3ProxyUtil.buildProxyUrl("https://elsewhere/x", index));
  }

  @Test
  public void signingCertificatesPointBesideTheIndex() {
    RepositorySignaturesIndex index = new RepositorySignaturesIndex();
    Certificate certificate = new Certificate();
    certificate.setContentUrl("https://up/sigs/certificates/abc.crt");
    index.setSigningCertificates(asList(certificate));
    NugetV3ProxyUtil.rewriteRepositorySignaturesIndex(index, "/v3/repository-signatures/4.7.0/index.json",
        "http://me/repository/p");
    assertEquals("http://me/repository/p/v3/repository-signatures/certificates/abc.crt", certificate.getContentUrl());
  }

  private static ServiceResource resource(final String id, final String type) {
    ServiceResource resource = new ServiceResource();
    resource.setId(id);
    resource.setType(type);
    return resource;
  }
}

/*
 * Searches a repository by scanning every component in the current storage transaction. It matches
 * the query against the keywords attribute of each component's first asset and groups matches by
 * lower-cased package id, in the order found. Paging skips and takes whole packages, and each
 * matching version becomes a hit whose source wraps the asset's nuget attributes.
 */
package com.telralix.nexus.repository.nuget.internal.v3.orient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3SearchParam;

import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.search.SearchHit;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.Query;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * V3 search over the hosted repository's packages: a hit per stored version whose id, title, description,
 * tags or authors hold the query term, the prerelease ones only when asked for, paged by package id.
 */
@Named
@Facet.Exposed
public class OrientNugetV3SearchFacet
    extends FacetSupport
{
  private final ObjectMapper objectMapper;

  @Inject
  public OrientNugetV3SearchFacet(final ObjectMapper objectMapper) {
    this.objectMapper = checkNotNull(objectMapper);
  }

  /**
   * Needs an open unit of work, since it reads UnitOfWork.currentTx(). An empty query is contained
   * in every keywords value, so it matches everything.
   */
  public List<SearchHit> search(final NugetV3SearchParam searchParam) {
    StorageTx tx = UnitOfWork.currentTx();
    String term = searchParam.getQuery().toLowerCase(Locale.ENGLISH);
    Map<String, List<SearchHit>> hitsById = new LinkedHashMap<>();
    for (Component component : tx.findComponents(Query.builder().build(), Collections.singletonList(getRepository()))) {
      Asset asset = tx.firstAsset(component);
      if (asset == null) {
        continue;
      }
      Map<String, Object> nuget = asset.formatAttributes().backing();
      String keywords = String.valueOf(nuget.getOrDefault("keywords", ""));
      boolean prerelease = Boolean.TRUE.equals(nuget.get("is_prerelease"));
      if (keywords.contains(term) && (searchParam.isPrerelease() || !prerelease)) {
        // computeIfAbsent runs before hitsById.size() is read, so the doc id is the 1-based
        // position of the package id. Every version of the first matching package gets 1, and
        // every version of the second gets 2.
        hitsById.computeIfAbsent(component.name().toLowerCase(Locale.ENGLISH), id -> new ArrayList<>())
            .add(hit(hitsById.size(), nuget));
      }
    }
    List<SearchHit> hits = new ArrayList<>();
    // skip and take count package ids, not hits. With skip 1 and take 1, only the second package's
    // versions are returned, however many there are.
    hitsById.values().stream().skip(searchParam.getSkip()).limit(searchParam.getTake()).forEach(hits::addAll);
    return hits;
  }

  /**
   * The source is JSON shaped as {"assets":[{"attributes":{"nuget":{...}}}]}. A serialization
   * failure is rethrown unchecked.
   */
  private SearchHit hit(final int docId, final Map<String, Object> nuget) {
    Map<String, Object> source = Collections.singletonMap("assets",
        Collections.singletonList(Collections.singletonMap("attributes", Collections.singletonMap("nuget", nuget))));
    try {
      return new SearchHit(docId).sourceRef(new BytesArray(objectMapper.writeValueAsBytes(source)));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}

/*
 * Builds NuGet v3 registration metadata from the components stored in this repository, using each
 * component's first asset's format attributes for catalog entries. getRegistrationIndex returns a
 * cached index JSON asset when one can be read, and otherwise builds a single-page index from
 * every version of the package and stores it as that asset. A local component event in this
 * repository deletes the cached asset for that component's name, so the next request builds the
 * index again. All lookups run in the current unit-of-work transaction: the annotated methods open
 * it, and the event handler opens its own.
 */
package com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.orient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetUtils;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.NugetRegistrationsUtils;
import com.telralix.nexus.repository.nuget.odata.FrameworkName;
import com.telralix.nexus.repository.nuget.odata.FrameworkNameUtils;
import com.telralix.nexus.repository.nuget.orient.OrientNugetComponentHelper;
import com.telralix.nexus.repository.nuget.v3.models.Dependency;
import com.telralix.nexus.repository.nuget.v3.models.DependencyGroup;
import com.telralix.nexus.repository.nuget.v3.models.PageLeaf;
import com.telralix.nexus.repository.nuget.v3.models.PageLeafCatalogEntry;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationIndex;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationLeaf;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationPage;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.common.app.VersionComparator;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.ComponentEvent;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalTouchBlob;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

@Facet.Exposed
public class OrientNugetRegistrationsFacet
    extends FacetSupport
{
  /**
   * Orders leaves by catalog entry version using VersionComparator. In the TreeSet built by
   * generatePageLeafs, two leaves whose versions compare equal count as one, and only the first is
   * kept.
   */
  private static final Comparator<PageLeaf> LEAF_VERSION_COMPARATOR =
      (leaf1, leaf2) -> VersionComparator.INSTANCE.compare(
          leaf1.getCatalogEntry().getVersion(),
          leaf2.getCatalogEntry().getVersion()
      );

  private final ObjectMapper mapper;

  @Inject
  public OrientNugetRegistrationsFacet(final ObjectMapper mapper) {
    this.mapper = Objects.requireNonNull(mapper);
  }

  /**
   * Matches the id case-insensitively and the version exactly. The leaf carries only its id, built
   * from the stored name and version, both lowercased. It is empty when no component matches.
   */
  @TransactionalTouchBlob
  public Optional<RegistrationLeaf> getRegistrationLeaf(final NugetPackageCoords coords) {
    final StorageTx tx = UnitOfWork.currentTx();

    return OrientNugetComponentHelper
        .findComponentByNameCaseInsensitiveAndVersion(coords.getId(), coords.getVersion(), tx, getRepository())
        .map(component -> {
          RegistrationLeaf registrationLeaf = new RegistrationLeaf();
          String id = NugetRegistrationsUtils.registrationPageLeafId(getRepository().getUrl(),
              component.name().toLowerCase(),
              component.version().toLowerCase());
          registrationLeaf.setId(id);
          return registrationLeaf;
        });
  }

  /**
   * Unlike getRegistrationLeaf, this searches the repository argument rather than this facet's
   * repository, and its URLs come from that repository as well.
   */
  @TransactionalTouchBlob
  public Optional<PageLeafCatalogEntry> getPageLeafCatalogEntry(NugetPackageCoords nugetPackageCoords,
                                                                Repository repository)
  {
    String componentName = nugetPackageCoords.getId();
    String componentVersion = nugetPackageCoords.getVersion();

    final StorageTx tx = UnitOfWork.currentTx();

    return OrientNugetComponentHelper
        .findComponentByNameCaseInsensitiveAndVersion(componentName, componentVersion, tx, repository)
        .map(component -> {
          // The catalog entry is taken from the component's first asset's attributes only.
          Asset firstAsset = tx.firstAsset(component);
          NestedAttributesMap formatAttributes = firstAsset.formatAttributes();
          String repositoryUrl = repository.getUrl();
          return createCatalogEntry(formatAttributes, repositoryUrl);
        });
  }

  /**
   * Returns null only when no component matches the id. A failure to store the built index is
   * logged, and the built index is still returned.
   */
  @Transactional
  @Nullable
  public RegistrationIndex getRegistrationIndex(final String packageId, final Repository repository) {
    Objects.requireNonNull(packageId);
    Objects.requireNonNull(repository);

    RegistrationIndex registrationIndex = getCachedRegistrationIndex(packageId, repository);

    if (registrationIndex != null) {
      return registrationIndex;
    }

    registrationIndex = buildRegistrationIndex(packageId, repository);
    if (registrationIndex != null) {
      try (StringPayload payload = new StringPayload(mapper.writeValueAsString(registrationIndex),
          "application/json")) {

        // Written to this facet's repository under the asset name that getCachedRegistrationIndex
        // looks up.
        OrientNugetAssetUtils.storePayload(getRepository(), payload, registrationIndexName(packageId));
      }
      catch (IOException e) {
        log.error("Unable to store registration index for package: {} in repository: {}", packageId,
            repository.getName());
      }
    }

    return registrationIndex;
  }

  /**
   * Puts every matching component into one page, with its lower and upper bounds set to the
   * smallest and largest versions by VersionComparator. For example, versions 1.0.0, 1.2.0 and
   * 2.1.0 give lower 1.0.0 and upper 2.1.0. The page id is the parent plus "#page", joined with
   * those two versions.
   */
  @Nullable
  private RegistrationIndex buildRegistrationIndex(final String packageId, final Repository repository) {
    Objects.requireNonNull(packageId);
    Objects.requireNonNull(repository);

    final StorageTx tx = UnitOfWork.currentTx();
    List<Component> components =
        OrientNugetComponentHelper.findComponentByNameCaseInsensitive(packageId, tx, repository);
    // With no components there is nothing to index, and the caller then stores nothing.
    if (CollectionUtils.isEmpty(components)) {
      return null;
    }

    RegistrationPage page = new RegistrationPage();
    page.setParent(NugetRegistrationsUtils.registrationPageParent(repository.getUrl(), packageId));
    String repositoryUrl = repository.getUrl();
    Set<PageLeaf> pageLeaves = generatePageLeafs(components, repositoryUrl);
    page.getLeaves().addAll(pageLeaves);
    // The count is the number of leaves, which can be lower than the number of components when
    // versions compare equal in the TreeSet.
    page.setCount(page.getLeaves().size());

    Set<String> versions = components.stream().map(Component::requireVersion).collect(Collectors.toSet());
    if (!versions.isEmpty()) {
      page.setLower(Collections.min(versions, VersionComparator.INSTANCE));
      page.setUpper(Collections.max(versions, VersionComparator.INSTANCE));
    }
    page.setId(
        NugetV3ProxyUtil.joinPath(page.getParent() + "#page", page.getLower(), page.getUpper())
    );

    RegistrationIndex registrationIndex = new RegistrationIndex();
    // The index always has exactly one page.
    registrationIndex.setCount(1);
    registrationIndex.setPages(Collections.singletonList(page));

    return registrationIndex;
  }

  /**
   * Any failure to read or parse the stored blob is logged and treated as a miss, so the caller
   * rebuilds the index and stores it again.
   */
  @Nullable
  private RegistrationIndex getCachedRegistrationIndex(final String packageId, final Repository repository) {
    final StorageTx tx = UnitOfWork.currentTx();

    Asset regIndexAsset = OrientNugetAssetUtils.findAssetWithName(tx, registrationIndexName(packageId), repository);

    if (regIndexAsset == null) {
      return null;
    }
    else {
      try (final InputStream is = tx.requireBlob(regIndexAsset.requireBlobRef()).getInputStream()) {
        return mapper.readValue(is, RegistrationIndex.class);
      }
      catch (Exception e) {
        log.warn("Unable to read cached registration index for package: {} in repository: {}", packageId,
            repository.getName());
        return null;
      }
    }
  }

  // Asset path of the cached registration index for a package
  private String registrationIndexName(final String packageId) {
    // Lowercasing the id makes the cache key case-insensitive: "Foo.Bar" and "foo.bar" both map to
    // the path parts "/v3/registration/", "foo.bar" and "index.json".
    return NugetV3ProxyUtil.joinPath("/v3/registration/", packageId.toLowerCase(), "index.json");
  }

  /**
   * Lowercases the component name but keeps the version as stored. For name "Foo" and version
   * "1.0.0", the content path is joined from repositoryUrl, "/v3/content/", "foo", "1.0.0" and
   * "foo.1.0.0.nupkg". The result is sorted by ascending version.
   */
  @TransactionalTouchBlob
  protected Set<PageLeaf> generatePageLeafs(final Collection<Component> components, final String repositoryUrl) {

    StorageTx tx = UnitOfWork.currentTx();
    return components
        .stream()
        .map(component -> {
          String packageId = component.name().toLowerCase();
          PageLeaf leaf = new PageLeaf();
          leaf.setId(NugetRegistrationsUtils.registrationPageLeafId(repositoryUrl, packageId,
              component.requireVersion()));
          leaf.setPackageContent(
              NugetV3ProxyUtil.joinPath(repositoryUrl,
                  "/v3/content/",
                  packageId,
                  component.requireVersion(),
                  packageId + "." + component.requireVersion() + ".nupkg"));
          Asset firstAsset = tx.firstAsset(component);
          NestedAttributesMap formatAttributes = firstAsset.formatAttributes();
          leaf.setCatalogEntry(createCatalogEntry(formatAttributes, repositoryUrl));
          return leaf;
        })
        .collect(Collectors.toCollection(() -> new TreeSet<>(LEAF_VERSION_COMPARATOR)));
  }

  /**
   * Only "id" and "version" are read with require; every other string attribute falls back to an
   * empty string when absent. Listed is always true.
   */
  private PageLeafCatalogEntry createCatalogEntry(final NestedAttributesMap formatAttributes,
                                                  final String repositoryUrl)
  {
    PageLeafCatalogEntry entry = new PageLeafCatalogEntry();
    String lowerId = formatAttributes.require("id").toString().toLowerCase();
    entry.setResourceId(NugetV3ProxyUtil.joinPath(repositoryUrl,
        "/v3/catalog/",
        lowerId + "." + formatAttributes.require("version") + ".json"));
    entry.setAuthors(Collections.singletonList(formatAttributes.get("authors", "").toString()));
    entry.setDependencyGroups(parseDependencyGroups(formatAttributes.get("dependencies", "").toString(),
        repositoryUrl));
    entry.setDescription(formatAttributes.get("description", "").toString());
    entry.setIconUrl(formatAttributes.get("icon_url", "").toString());
    entry.setId(formatAttributes.get("id", "").toString());
    // A license expression is set only when license_type is exactly "expression"; otherwise only
    // licenseUrl is filled.
    if (formatAttributes.get("license_type", "").equals("expression")) {
      entry.setLicenseExpression(formatAttributes.get("license", "").toString());
    }
    entry.setLicenseUrl(formatAttributes.get("license_url", "").toString());
    entry.setListed(true);
    entry.setMinClientVersion(formatAttributes.get("min_client_version", "").toString());
    entry.setProjectUrl(formatAttributes.get("project_url", "").toString());
    // "published" is stored as a Date. It is emitted as the ISO-8601 text of Instant.toString, and
    // left unset when absent.
    Date published = (Date) formatAttributes.get("published");
    if (published != null) {
      entry.setPublished(Instant.ofEpochMilli(published.getTime()).toString());
    }
    entry.setRequireLicenseAcceptance(
        formatAttributes.get("require_license_acceptance", Boolean.class, false));
    entry.setSummary(formatAttributes.get("summary", "").toString());
    entry.setTags(NugetRegistrationsUtils.parseTags(formatAttributes.get("tags", "").toString()));
    entry.setTitle(formatAttributes.get("title", "").toString());
    entry.setVersion(formatAttributes.get("version", "").toString());
    return entry;
  }

  /**
   * The input is "|"-separated tokens of the form "id:version:framework". Tokens with fewer than
   * three parts are skipped, and parts after the third are ignored. For example,
   * "A:1.0:fx1|B:2.0:fx1|::fx2" gives a group for fx1 holding A and B, and a group for fx2 holding
   * a null list. An empty input gives an empty list.
   */
  private List<DependencyGroup> parseDependencyGroups(final String depString, final String repositoryUrl) {

    Map<String, List<Dependency>> depsByFramework = new HashMap<>();

    StringTokenizer tokenizer = new StringTokenizer(depString, "|");
    while (tokenizer.hasMoreTokens()) {
      String dep = tokenizer.nextToken();
      String[] parts = dep.split(":");

      if (parts.length >= 3) {
        String id = parts[0];
        String version = parts[1];
        String targetFramework;
        try {
          // Normalizes the framework to its identifier followed by its version when it parses;
          // otherwise the raw text is used as the group key.
          FrameworkName frameworkName = FrameworkNameUtils.parseFrameworkName(parts[2]);
          targetFramework = frameworkName.getIdentifier() + frameworkName.getVersion();
        }
        catch (Exception e) {
          targetFramework = parts[2];
        }

        String lowerId = id.toLowerCase();
        if (StringUtils.isNotEmpty(id)) {
          // Each dependency's registration URL points at the index of its lowercased id.
          // computeIfAbsent also replaces a null entry left by an earlier empty-id token with a
          // new list.
          depsByFramework
              .computeIfAbsent(targetFramework, k -> new ArrayList<>())
              .add(new Dependency(id, version,
                  NugetV3ProxyUtil.joinPath(repositoryUrl, "/v3/registration/", lowerId, "index.json")));
        }
        else {
          // An empty id marks a framework with no dependencies. putIfAbsent leaves any list
          // already collected for that framework in place.
          depsByFramework.putIfAbsent(targetFramework, null);
        }
      }
    }

    // Groups come from a HashMap, so their order is not fixed.
    return depsByFramework.entrySet().stream()
        .map(entry -> new DependencyGroup(entry.getKey(), entry.getValue()))
        .collect(Collectors.toList());
  }

  /**
   * Handles only local events for this repository; events from other repositories or nodes are
   * ignored. Handlers may run concurrently, and each one opens its own transaction from the
   * storage facet. The cached index for the component's name is deleted if it exists.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void on(final ComponentEvent event) {
    if (event.isLocal() && getRepository().getName().equals(event.getRepositoryName())) {
      Transactional.operation.withDb(getRepository().facet(StorageFacet.class).txSupplier())
          .run(() -> {
            final StorageTx tx = UnitOfWork.currentTx();
            final Asset regIndexAsset = OrientNugetAssetUtils.findAssetWithName(tx,
                registrationIndexName(event.getComponent().name()), getRepository());
            if (regIndexAsset != null) {
              tx.deleteAsset(regIndexAsset);
            }
          });
    }
  }
}

/*
 * Static helpers for NuGet components in Orient storage: they fill derived search fields in an
 * asset's format attributes and find or create components. The package id is matched without
 * regard to case, and the version is compared through a lowercased-version query expression, so
 * versions that differ only in case also match. The lookup and create methods work inside a
 * StorageTx that the caller supplies, and none of them commits it.
 */
package com.telralix.nexus.repository.nuget.orient;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.Query;
import org.sonatype.nexus.repository.storage.StorageTx;

public class OrientNugetComponentHelper
{

  private OrientNugetComponentHelper() {}

  /**
   * Query expression for the stored version in lower case, compared with a lowercased argument so
   * the match ignores case on both sides.
   */
  private static final String P_VERSION_LOWERCASE = "version.toLowerCase()";

  /**
   * Changes the asset's format attributes in place and saves nothing.
   */
  public static void updateDerivedTextFields(final Asset asset) {
    NestedAttributesMap nugetAttribs = asset.formatAttributes();

    // keywords
    String keywords = Joiner.on(" ").skipNulls().join(
        nugetAttribs.get("id", String.class),
        nugetAttribs.get("title", String.class),
        nugetAttribs.get("description", String.class),
        nugetAttribs.get("tags", String.class),
        nugetAttribs.get("authors", String.class)
    );
    // Id, title, description, tags and authors are joined by single spaces, skipping nulls, then
    // lowercased. For example, id "Foo", no title and description "Bar lib" give "foo bar lib".
    nugetAttribs.set("keywords", keywords.toLowerCase());
    // name_order
    String name = Strings.nullToEmpty(nugetAttribs.get("title", String.class))
        + Strings.nullToEmpty(nugetAttribs.get("id", String.class));
    // Title then id, with null read as empty. For example, title "Json.NET" and id
    // "Newtonsoft.Json" give "json.netnewtonsoft.json".
    nugetAttribs.set("name_order", name.toLowerCase(Locale.ENGLISH));
  }

  /**
   * Returns the first component with that id and version across the given repositories, or null
   * when none match. If several repositories hold the same package, the order that
   * tx.findComponents returns decides which one wins.
   */
  @Nullable
  public static Component findComponent(final StorageTx tx,
                                        final String packageId,
                                        final String version,
                                        final Iterable<Repository> repositories)
  {
    return Iterables.getFirst(
        tx.findComponents(
            Query.builder()
                .where("ci_name").eq(packageId.toLowerCase(Locale.ENGLISH))
                .and(P_VERSION_LOWERCASE).eq(version.toLowerCase(Locale.ENGLISH))
                .build(),
            repositories
        ),
        null
    );
  }

  /**
   * Returns components of every version whose name matches the id without regard to case.
   */
  public static Iterable<Component> findComponents(final StorageTx tx,
                                                   final String packageId,
                                                   final Iterable<Repository> repositories)
  {
    return tx.findComponentsByNameCaseInsensitive(packageId, repositories, null);
  }

  /**
   * The id keeps its given case here, while the lookups above ignore case.
   */
  public static Component createComponent(final StorageTx tx,
                                          final Repository repository,
                                          final String packageId,
                                          final String version)
  {
    return tx.createComponent(tx.findBucket(repository), repository.getFormat())
        .name(packageId)
        .version(version);
  }

  /**
   * For example, name "Foo" and version "1.0.0" give "Foo-1.0.0.nupkg".
   */
  public static String blobName(final Component c) {
    return c.name() + "-" + c.requireVersion() + ".nupkg";
  }


  /**
   * Copies the matches in this one repository into a list, or returns an empty list when there are
   * none.
   */
  public static List<Component> findComponentByNameCaseInsensitive(final String value, final StorageTx tx,
                                                                   final Repository repository) {
    Iterable<Component> componentIt = tx
            .findComponentsByNameCaseInsensitive(value, Collections.singletonList(repository), null);
    if (componentIt.iterator().hasNext()) {
      return StreamSupport.stream(componentIt.spliterator(), false).collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  /**
   * The repository's component of that name, in any case, and version.
   */
  public static Optional<Component> findComponentByNameCaseInsensitiveAndVersion(final String name,
                                                                                 final String version,
                                                                                 final StorageTx tx,
                                                                                 final Repository repository)
  {
    // A null from findComponent becomes Optional.empty.
    return Optional.ofNullable(findComponent(tx, name, version, Collections.singletonList(repository)));
  }
}

/*
 * Filters and orders one request's package attribute maps for a V2 feed. run keeps what the
 * operation selects, passes it through OrientFeedResult, then applies the query filters and the
 * sort; page and hasNextPage cut the sorted list afterwards and read $skip through the same skip
 * method, so the page and the next link agree. An instance holds only its operation and query.
 */
package com.telralix.nexus.repository.nuget.internal.v2.orient;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.telralix.nexus.repository.nuget.NugetPackageException;
import com.telralix.nexus.repository.nuget.odata.FrameworkNameUtils;
import com.telralix.nexus.repository.nuget.odata.ODataFeedUtils;
import com.telralix.nexus.repository.nuget.odata.ODataQueryParams;
import com.telralix.nexus.repository.nuget.orient.internal.OrientFeedResult;

import org.sonatype.nexus.common.app.VersionComparator;

/**
 * Runs a V2 feed operation (Packages, Search, FindPackagesById) and its OData query over package entries
 * (their nuget attributes): the operation's own parameters pick the ids, OrientFeedResult marks the latest
 * versions, and then $filter, includePrerelease, $orderby, $skip and $top apply.
 */
class OrientNugetFeedQuery
    implements ODataQueryParams
{
  /**
   * Versions are compared as strings through VersionComparator, so an entry with no version
   * compares as the text "null".
   */
  private static final Comparator<Map<String, Object>> BY_VERSION =
      (a, b) -> VersionComparator.INSTANCE.compare(String.valueOf(a.get("version")), String.valueOf(b.get("version")));

  private final String operation;

  private final Map<String, String> query;

  OrientNugetFeedQuery(final String operation, final Map<String, String> query) {
    // "Search()", "Search()/$count" and "Search" name the same operation
    this.operation = operation.replace("/$count", "").replace("()", "");
    this.query = query;
  }

  /**
   * The entries the operation and its filters find, ordered, before paging.
   */
  List<Map<String, Object>> run(final Iterable<Map<String, Object>> packages) {
    OrientFeedResult result = new OrientFeedResult("", operation, query);
    Predicate<Map<String, Object>> selected = operationFilter();
    for (Map<String, Object> entry : packages) {
      if (selected.test(entry)) {
        // Each entry is copied before it is added, so whatever the result does to it touches only
        // the copy and not the caller's map (for the gallery, the asset's backing attributes).
        result.addEntry(new HashMap<>(entry));
      }
    }
    // Runs once, after every selected entry is in, and before the query filters, so its work
    // covers the whole selection and the $filter terms see its result.
    result.postProcess();
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> entries = result.getEntries().stream().map(entry -> (Map<String, Object>) entry)
        .filter(this::queryFilter)
        .collect(Collectors.toList());
    entries.sort(order());
    return entries;
  }

  /**
   * The page the query asks for: $skip, then $top, or at most PAGE_SIZE when it gives no $top.
   */
  List<Map<String, Object>> page(final List<Map<String, Object>> entries) {
    int skip = skip();
    // A non-numeric $top or $skip makes parseInt throw NumberFormatException, and a negative one
    // makes skip or limit throw IllegalArgumentException.
    int top = query.containsKey(TOP_PARAM) ? Integer.parseInt(query.get(TOP_PARAM)) : PAGE_SIZE;
    return entries.stream().skip(skip).limit(top).collect(Collectors.toList());
  }

  /**
   * Whether the server ended the page (no $top given) before the last entry.
   */
  boolean hasNextPage(final int total) {
    // With $skip s and no $top, another page exists only when s + PAGE_SIZE < total; at total
    // exactly s + PAGE_SIZE the page ends on the last entry and no link is made.
    return !query.containsKey(TOP_PARAM) && skip() + PAGE_SIZE < total;
  }

  int skip() {
    return query.containsKey(SKIP_PARAM) ? Integer.parseInt(query.get(SKIP_PARAM)) : 0;
  }

  private Predicate<Map<String, Object>> operationFilter() {
    switch (operation) {
      case "FindPackagesById":
        // A missing id becomes empty, so only entries with an empty id match; ids otherwise
        // compare case-insensitively.
        String id = unquote(query.getOrDefault("id", ""));
        return entry -> id.equalsIgnoreCase(String.valueOf(entry.get("id")));
      case "Search":
        // The term is unquoted, lowercased and split on whitespace, dropping empty pieces; e.g.
        // "'json  Net'" gives json and net.
        List<String> terms = Arrays.stream(unquote(query.getOrDefault(SEARCH_TERM_PARAM, "")).toLowerCase(Locale.ENGLISH)
            .split("\\s+")).filter(term -> !term.isEmpty()).collect(Collectors.toList());
        // No terms selects every entry; otherwise one term occurring anywhere inside the keywords
        // string, as stored, is enough.
        return entry -> terms.isEmpty() || terms.stream()
            .anyMatch(term -> String.valueOf(entry.getOrDefault("keywords", "")).contains(term));
      default:
        return entry -> true;
    }
  }

  private boolean queryFilter(final Map<String, Object> entry) {
    // Search leaves prereleases out unless asked for them; the other operations only when asked to
    String includePrerelease = query.getOrDefault(INCLUDE_PRERELEASE_PARAM, "Search".equals(operation) ? "false" : "true");
    // includePrerelease other than "true" in any case counts as false; an entry whose
    // is_prerelease is missing or not a Boolean is never dropped here.
    if (!Boolean.parseBoolean(includePrerelease) && Boolean.TRUE.equals(entry.get("is_prerelease"))) {
      return false;
    }
    String targetFramework = unquote(query.getOrDefault(TARGET_FRAMEWORK_PARAM, ""));
    // Applied before $filter, so a package failing the framework check is gone whatever $filter
    // says.
    if (!targetFramework.isEmpty() && !supports(entry, targetFramework)) {
      return false;
    }
    String filter = query.get(FILTER_PARAM);
    if (filter == null || filter.isBlank()) {
      return true;
    }
    // Clauses split on "and" must all hold and each splits on "or", so "or" binds tighter:
    // "IsLatestVersion and Id eq 'A' or Id eq 'B'" needs the latest flag and one of the two ids.
    return Arrays.stream(filter.split("(?i)\\s+and\\s+"))
        .allMatch(clause -> Arrays.stream(clause.split("(?i)\\s+or\\s+")).anyMatch(term -> matches(term, entry)));
  }

  /**
   * Whether the package serves one of the frameworks ("|"-separated): a package whose dependencies name no
   * framework serves every one, the others the frameworks of their dependency groups.
   */
  private static boolean supports(final Map<String, Object> entry, final String targetFrameworks) {
    // Dependencies are "|"-separated "id:range:framework" strings; the -1 limit keeps a trailing
    // empty framework, which is then ignored, so "A:1.0:net45|B:2.0:" gives {net45}.
    Set<String> frameworks = Arrays.stream(String.valueOf(entry.getOrDefault("dependencies", "")).split("\\|"))
        .map(dependency -> dependency.split(":", -1))
        .filter(parts -> parts.length == 3 && !parts[2].isEmpty())
        .map(parts -> parts[2].toLowerCase(Locale.ENGLISH))
        .collect(Collectors.toSet());
    return frameworks.isEmpty() || Arrays.stream(targetFrameworks.split("\\|")).anyMatch(target -> {
      try {
        // Each target is turned into its short name by FrameworkNameUtils before the lookup.
        return frameworks.contains(FrameworkNameUtils.convertToShortName(target).toLowerCase(Locale.ENGLISH));
      }
      catch (NugetPackageException e) {
        // A target that name cannot convert is compared lowercased as given.
        return frameworks.contains(target.toLowerCase(Locale.ENGLISH));
      }
    });
  }

  private static boolean matches(final String term, final Map<String, Object> entry) {
    // Strips leading "(" and trailing ")" so a term taken from a parenthesised filter still
    // parses; "(Id eq 'A')" becomes "Id eq 'A'".
    String condition = term.trim().replaceAll("^\\(+|\\)+$", "").trim();
    String[] parts = condition.split("(?i)\\s+eq\\s+", 2);
    String property = parts[0].trim();
    // A bare property with no "eq" is compared with "true", so "IsLatestVersion" alone keeps the
    // latest entries.
    String value = parts.length > 1 ? unquote(parts[1].trim()) : "true";
    switch (property.toLowerCase(Locale.ENGLISH)) {
      case "islatestversion":
        return String.valueOf(entry.get("is_latest_version")).equalsIgnoreCase(value);
      case "isabsolutelatestversion":
        return String.valueOf(entry.get("is_absolute_latest_version")).equalsIgnoreCase(value);
      case "isprerelease":
        return String.valueOf(entry.get("is_prerelease")).equalsIgnoreCase(value);
      case "tolower(id)":
        return String.valueOf(entry.get("id")).equalsIgnoreCase(value);
      case "id":
        // Plain id compares case-sensitively, while tolower(id) above ignores case.
        return String.valueOf(entry.get("id")).equals(value);
      case "version":
      case "normalizedversion":
        return String.valueOf(entry.get("version")).equalsIgnoreCase(value);
      default:
        // Unknown properties and functions never drop an entry.
        return true;
    }
  }

  private Comparator<Map<String, Object>> order() {
    Comparator<Map<String, Object>> byId = Comparator.comparing(entry -> String.valueOf(entry.get("id")).toLowerCase(Locale.ENGLISH));
    Comparator<Map<String, Object>> order = null;
    String orderBy = query.get(ORDERBY_PARAM);
    if (orderBy != null && !orderBy.isBlank()) {
      for (String clause : orderBy.split(",")) {
        String[] words = clause.trim().split("\\s+");
        Comparator<Map<String, Object>> next = comparator(words[0]);
        if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
          next = next.reversed();
        }
        // Clauses chain in the order given, each reversed on its own when it says desc.
        order = order == null ? next : order.thenComparing(next);
      }
    }
    // Id and then version always break ties; "DownloadCount desc" sorts by count downwards, then
    // id, then version ascending, and no $orderby gives id then version.
    return (order == null ? byId : order.thenComparing(byId)).thenComparing(BY_VERSION);
  }

  private static Comparator<Map<String, Object>> comparator(final String property) {
    switch (property.toLowerCase(Locale.ENGLISH)) {
      case "version":
      case "normalizedversion":
        return BY_VERSION;
      case "downloadcount":
        // A missing download_count counts as 0.
        return Comparator.comparing(entry -> ((Number) entry.getOrDefault("download_count", 0)).longValue());
      case "published":
      case "lastupdated":
      case "created":
        // LastUpdated reads the key last_updated; Published and Created read their lowercased
        // names.
        String key = "lastupdated".equalsIgnoreCase(property) ? "last_updated" : property.toLowerCase(Locale.ENGLISH);
        // A missing or non-Date value counts as 0, so it sorts first ascending.
        return Comparator.comparing(entry -> entry.get(key) instanceof Date ? ((Date) entry.get(key)).getTime() : 0L);
      case "title":
      case "concat(title,id)":
        return Comparator.comparing(entry -> String.valueOf(entry.getOrDefault("name_order", "")));
      default:
        // Any other property, or one not known here, sorts by lowercased id.
        return Comparator.comparing(entry -> String.valueOf(entry.get("id")).toLowerCase(Locale.ENGLISH));
    }
  }

  /**
   * The template data of an entry, the package being served from this repository at base.
   */
  static Map<String, Object> toData(final Map<String, Object> entry, final String base) {
    Map<String, Object> data = new HashMap<>();
    // Keys lose their underscores and are uppercased to match the template fields, e.g.
    // is_latest_version becomes ISLATESTVERSION; Date values become OData datetime text.
    entry.forEach((key, value) -> data.put(key.replace("_", "").toUpperCase(Locale.ENGLISH),
        value instanceof Date ? ODataFeedUtils.datetime(((Date) value).getTime()) : value));
    data.put("BASEURI", base);
    // An entry with id Foo and version 1.0.0 is located at base/Foo/1.0.0.
    data.put("LOCATION", base + "/" + entry.get("id") + "/" + entry.get("version"));
    return data;
  }

  private static String unquote(final String value) {
    // Removes at most one quote at each end: "'abc'" becomes abc, "''x''" becomes 'x'.
    return value.replaceAll("^'|'$", "");
  }
}

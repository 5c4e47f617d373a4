/*
 * Sends OData V2 queries over HTTP to nuget-hosted after four packages are pushed once for the
 * class. The packages are Feed.Alpha 1.0.0 and 1.1.0-beta, Feed.Other 2.0.0, and Framework.Bound
 * with a .NETFramework4.5 dependency group. get() encodes the query string, and entries() pulls
 * id/version pairs in feed order from the XML. Each test compares those ordered lists or a $count
 * body, so order and counts both depend on exactly these pushes.
 */
package com.telralix.nexus.repository.nuget.internal.v2.orient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.telralix.nexus.repository.nuget.internal.orient.OrientStart;
import com.telralix.nexus.repository.nuget.odata.FrameworkNameUtils;

import org.junit.BeforeClass;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The V2 feed routes of nuget-hosted, from the start in orient mode, over packages pushed first.
 */
public class OrientNugetV2FeedTest
{
  private static final String BASE = "/repository/nuget-hosted/";

  @BeforeClass
  public static void pushPackages() throws Exception {
    // The two Feed.Alpha versions let IsLatestVersion and IsAbsoluteLatestVersion pick different
    // entries: the release and the beta.
    OrientStart.push("nuget-hosted", OrientStart.nupkg("Feed.Alpha", "1.0.0"));
    OrientStart.push("nuget-hosted", OrientStart.nupkg("Feed.Alpha", "1.1.0-beta"));
    OrientStart.push("nuget-hosted", OrientStart.nupkg("Feed.Other", "2.0.0"));
    // Framework.Bound is the only package pushed here with a dependency group naming a target
    // framework, which the targetFramework searches below rely on.
    OrientStart.push("nuget-hosted", OrientStart.nupkg("Framework.Bound", "1.0.0", "<dependencies>"
        + "<group targetFramework=\".NETFramework4.5\"><dependency id=\"Feed.Alpha\" version=\"1.0.0\" /></group>"
        + "</dependencies>"));
  }

  /**
   * Encodes only the value after the first '=' of each pair, leaving names such as $filter raw,
   * and turns URLEncoder's + for a space into %20. For example, searchTerm='a b' becomes
   * ?searchTerm=%27a%20b%27. A pair without '=' gives eq -1, so the whole pair is encoded. An
   * empty query would yield a bare ?, which is why it is replaced by nothing.
   */
  private static String get(final String path, final String query) throws Exception {
    StringBuilder encoded = new StringBuilder();
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      encoded.append(encoded.length() == 0 ? "?" : "&").append(pair, 0, eq + 1)
          .append(URLEncoder.encode(pair.substring(eq + 1), StandardCharsets.UTF_8).replace("+", "%20"));
    }
    return OrientStart.get(BASE + path + (query.isEmpty() ? "" : encoded));
  }

  /**
   * The id/version of each entry of a feed, in order.
   */
  private static List<String> entries(final String feed) {
    List<String> entries = new ArrayList<>();
    // An Id element must be followed by its Version element with only whitespace between them; an
    // entry laid out otherwise would be skipped silently.
    Matcher matcher = Pattern.compile("<d:Id>([^<]*)</d:Id>\\s*<d:Version>([^<]*)</d:Version>").matcher(feed);
    while (matcher.find()) {
      entries.add(matcher.group(1) + "/" + matcher.group(2));
    }
    return entries;
  }

  @Test
  public void serviceRootAndMetadata() throws Exception {
    assertTrue(get("", "").contains("<collection href=\"Packages\">"));
    assertTrue(get("$metadata", "").contains("<EntityType Name=\"V2FeedPackage\""));
  }

  @Test
  public void packagesHonoursFilterOrderAndPaging() throws Exception {
    // IsLatestVersion leaves out the prerelease 1.1.0-beta, and IsAbsoluteLatestVersion picks it.
    assertEquals(asList("Feed.Alpha/1.0.0"),
        entries(get("Packages()", "$filter=tolower(Id) eq 'feed.alpha' and IsLatestVersion")));
    assertEquals(asList("Feed.Alpha/1.1.0-beta"),
        entries(get("Packages()", "$filter=tolower(Id) eq 'feed.alpha' and IsAbsoluteLatestVersion")));
    // Id desc puts Feed.Other first. Version desc puts 1.1.0-beta before 1.0.0, so $top=2 cuts
    // Feed.Alpha/1.0.0.
    assertEquals(asList("Feed.Other/2.0.0", "Feed.Alpha/1.1.0-beta"), entries(get("Packages()",
        "$filter=tolower(Id) eq 'feed.other' or tolower(Id) eq 'feed.alpha'&$orderby=Id desc,Version desc&$skip=0&$top=2")));
    // $count answers a bare number instead of a feed. The filter is the only pair, so this URL is
    // encoded by hand.
    assertEquals("1", OrientStart.get(BASE + "Packages()/$count?$filter=" + URLEncoder.encode("Id eq 'Feed.Other'", StandardCharsets.UTF_8)));
  }

  @Test
  public void searchFindsByTermAndPrerelease() throws Exception {
    // Without includePrerelease, only release versions come back, and the lowercase term matches
    // the mixed-case ids.
    assertEquals(asList("Feed.Alpha/1.0.0", "Feed.Other/2.0.0"), entries(get("Search()", "searchTerm='feed.'")));
    assertEquals(asList("Feed.Alpha/1.0.0", "Feed.Alpha/1.1.0-beta", "Feed.Other/2.0.0"),
        entries(get("Search()", "searchTerm='feed.'&includePrerelease=true&targetFramework=''")));
    assertEquals("3", get("Search()/$count", "searchTerm='feed.'&includePrerelease=true"));
    String none = get("Search()", "searchTerm='matches-nothing'");
    assertTrue(none.contains("<feed") && entries(none).isEmpty());
    assertEquals("0", get("Search()/$count", "searchTerm='matches-nothing'"));
    // The package's .NETFramework4.5 group matches net45 and gives no match for netstandard2.0.
    assertEquals(asList("Framework.Bound/1.0.0"), entries(get("Search()", "searchTerm='framework.bound'&targetFramework='net45'")));
    assertEquals("0", get("Search()/$count", "searchTerm='framework.bound'&targetFramework='netstandard2.0'"));
    // the frameworks compared: a plain Silverlight is no Windows Phone, whose alias names a profile
    assertEquals("sl30", FrameworkNameUtils.convertToShortName("sl3"));
    assertEquals("wp00", FrameworkNameUtils.convertToShortName("sl3-wp"));
  }

  @Test
  public void findPackagesByIdListsEveryVersion() throws Exception {
    // The lowercase id finds Feed.Alpha, and every version comes back, the prerelease included,
    // with no includePrerelease flag.
    assertEquals(asList("Feed.Alpha/1.0.0", "Feed.Alpha/1.1.0-beta"), entries(get("FindPackagesById()", "id='feed.alpha'")));
    assertEquals("2", get("FindPackagesById()/$count", "id='Feed.Alpha'"));
    assertEquals("0", get("FindPackagesById()/$count", "id='No.Such.Package'"));
  }

  @Test
  public void packageEntryAndPackageVersions() throws Exception {
    String entry = OrientStart.get(BASE + "Packages(Id='Feed.Other',Version='2.0.0')");
    assertEquals(asList("Feed.Other/2.0.0"), entries(entry));
    // The entry's content src is the absolute download URL under the launcher's base URL.
    assertTrue(entry.contains("src=\"" + OrientStart.launcher().baseUrl() + BASE + "Feed.Other/2.0.0\""));
    assertEquals(404, OrientStart.send("GET", BASE + "Packages(Id='Feed.Other',Version='9.0.0')").statusCode());
    // package-versions answers a JSON array that leaves prereleases out unless
    // includePrerelease=true.
    assertEquals("[\"1.0.0\"]", OrientStart.get(BASE + "package-versions/Feed.Alpha"));
    assertEquals("[\"1.0.0\",\"1.1.0-beta\"]", OrientStart.get(BASE + "package-versions/Feed.Alpha?includePrerelease=true"));
  }
}

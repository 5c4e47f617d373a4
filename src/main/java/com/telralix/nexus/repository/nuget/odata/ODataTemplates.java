/*
 * Holds the Atom XML text of the V2 feed head, its next link and one package entry, and fills them
 * in: interpolate scans a template for each ${NAME}, looks the name up in the data map and puts
 * the XML-escaped text of the value in its place. ODataFeedUtils builds a feed head from
 * NUGET_FEED and a standalone entry document from NUGET_ENTRY through it. Every occurrence of a
 * name takes the same value, so ID, VERSION, SUMMARY and LASTUPDATED, which appear more than once
 * in an entry, always agree.
 */
package com.telralix.nexus.repository.nuget.odata;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The Atom XML of the V2 feed and its package entries, as a NuGet V2 client reads it; ${NAME} stands for
 * a value.
 */
public final class ODataTemplates
{
  /**
   * The feed's start; its entries and the closing tag follow it.
   */
  public static final String NUGET_FEED = """
      <?xml version="1.0" encoding="utf-8" standalone="yes"?>
      <feed xml:base="${BASEURI}/" xmlns="http://www.w3.org/2005/Atom" \
      xmlns:d="http://schemas.microsoft.com/ado/2007/08/dataservices" \
      xmlns:m="http://schemas.microsoft.com/ado/2007/08/dataservices/metadata"${NAMESPACES}>
        <title type="text">${ENDPOINT}</title>
        <id>${BASEURI}/${ENDPOINT}</id>
        <updated>${LASTUPDATED}</updated>
        <link rel="self" title="${ENDPOINT}" href="${ENDPOINT}" />
      """;

  /**
   * A rel="next" link to the following page of a feed; NEXTURL is escaped like any other value, so
   * each & of its query string becomes &amp; in the XML.
   */
  public static final String NUGET_NEXT_LINK = """
        <link rel="next" href="${NEXTURL}" />
      """;

  /**
   * One package entry. NAMESPACES is empty inside a feed, whose root already declares the Atom, d
   * and m prefixes, and holds those declarations when the entry is a document of its own. The
   * edit-media href keeps its literal $value, since the placeholder pattern needs a brace after
   * the dollar sign.
   */
  public static final String NUGET_ENTRY = """
      <entry xml:base="${BASEURI}/"${NAMESPACES}>
        <id>${BASEURI}/Packages(Id='${ID}',Version='${VERSION}')</id>
        <category term="NuGetGallery.V2FeedPackage" scheme="http://schemas.microsoft.com/ado/2007/08/dataservices/scheme" />
        <link rel="edit" title="V2FeedPackage" href="Packages(Id='${ID}',Version='${VERSION}')" />
        <title type="text">${ID}</title>
        <summary type="text">${SUMMARY}</summary>
        <updated>${LASTUPDATED}</updated>
        <author><name>${AUTHORS}</name></author>
        <link rel="edit-media" title="V2FeedPackage" href="Packages(Id='${ID}',Version='${VERSION}')/$value" />
        <content type="application/zip" src="${LOCATION}" />
        <m:properties>
          <d:Id>${ID}</d:Id>
          <d:Version>${VERSION}</d:Version>
          <d:NormalizedVersion>${VERSION}</d:NormalizedVersion>
          <d:Authors>${AUTHORS}</d:Authors>
          <d:Copyright>${COPYRIGHT}</d:Copyright>
          <d:Created m:type="Edm.DateTime">${CREATED}</d:Created>
          <d:Dependencies>${DEPENDENCIES}</d:Dependencies>
          <d:Description>${DESCRIPTION}</d:Description>
          <d:DownloadCount m:type="Edm.Int32">${DOWNLOADCOUNT}</d:DownloadCount>
          <d:GalleryDetailsUrl>${GALLERYDETAILSURL}</d:GalleryDetailsUrl>
          <d:IconUrl>${ICONURL}</d:IconUrl>
          <d:IsLatestVersion m:type="Edm.Boolean">${ISLATESTVERSION}</d:IsLatestVersion>
          <d:IsAbsoluteLatestVersion m:type="Edm.Boolean">${ISABSOLUTELATESTVERSION}</d:IsAbsoluteLatestVersion>
          <d:IsPrerelease m:type="Edm.Boolean">${ISPRERELEASE}</d:IsPrerelease>
          <d:Language>${LANGUAGE}</d:Language>
          <d:LastUpdated m:type="Edm.DateTime">${LASTUPDATED}</d:LastUpdated>
          <d:Published m:type="Edm.DateTime">${PUBLISHED}</d:Published>
          <d:LicenseUrl>${LICENSEURL}</d:LicenseUrl>
          <d:MinClientVersion>${MINCLIENTVERSION}</d:MinClientVersion>
          <d:PackageHash>${PACKAGEHASH}</d:PackageHash>
          <d:PackageHashAlgorithm>${PACKAGEHASHALGORITHM}</d:PackageHashAlgorithm>
          <d:PackageSize m:type="Edm.Int64">${PACKAGESIZE}</d:PackageSize>
          <d:ProjectUrl>${PROJECTURL}</d:ProjectUrl>
          <d:ReleaseNotes>${RELEASENOTES}</d:ReleaseNotes>
          <d:ReportAbuseUrl>${REPORTABUSEURL}</d:ReportAbuseUrl>
          <d:RequireLicenseAcceptance m:type="Edm.Boolean">${REQUIRELICENSEACCEPTANCE}</d:RequireLicenseAcceptance>
          <d:Summary>${SUMMARY}</d:Summary>
          <d:Tags>${TAGS}</d:Tags>
          <d:Title>${TITLE}</d:Title>
          <d:VersionDownloadCount m:type="Edm.Int32">${VERSIONDOWNLOADCOUNT}</d:VersionDownloadCount>
        </m:properties>
      </entry>
      """;

  /**
   * Only upper-case ASCII letters form a name, so ${Id} or ${LAST_UPDATED} would match nothing and
   * stay in the output as written.
   */
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Z]+)}");

  private ODataTemplates() {
  }

  /**
   * The template with each ${NAME} replaced by the value of that name, escaped for XML; a name without a
   * value gives the empty string. NAMESPACES is put in as it is.
   */
  public static String interpolate(final String template, final Map<String, ?> data) {
    Matcher matcher = VARIABLE.matcher(template);
    StringBuilder result = new StringBuilder();
    while (matcher.find()) {
      Object value = data.get(matcher.group(1));
      // Values are written through toString, so Boolean true gives "true" and a number its decimal
      // digits.
      String text = value == null ? "" : value.toString();
      // quoteReplacement keeps a $ or backslash in a value from being read as a group reference;
      // escapeXml10 turns ampersands, angle brackets and both quote marks into entities, which an
      // apostrophe in an id needs inside Id='...'.
      matcher.appendReplacement(result,
          Matcher.quoteReplacement("NAMESPACES".equals(matcher.group(1)) ? text : StringEscapeUtils.escapeXml10(text)));
    }
    matcher.appendTail(result);
    return result.toString();
  }
}

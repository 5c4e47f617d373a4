package com.telralix.nexus.repository.nuget.odata;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The V2 feed's service document, its $metadata, and the date form its XML uses.
 */
public final class ODataFeedUtils
{
  private static final DateTimeFormatter DATE_TIME = ISODateTimeFormat.dateHourMinuteSecondMillis().withZoneUTC();

  private ODataFeedUtils() {
  }

  /**
   * The service document of the feed at the given base URL.
   */
  public static String root(final String baseUri) {
    return resource("root.xml").replace("${BASEURI}", baseUri);
  }

  /**
   * The feed's entity data model.
   */
  public static String metadata() {
    return resource("metadata.xml");
  }

  /**
   * The UTC date and time of the milliseconds, as in 2026-12-24T10:15:30.000.
   */
  public static String datetime(final long millis) {
    return DATE_TIME.print(millis);
  }

  /**
   * The opening of the feed of an endpoint (Packages, Search, ...) under the base URL, up to its entries.
   */
  public static String feedHead(final String baseUri, final String endpoint) {
    return ODataTemplates.interpolate(ODataTemplates.NUGET_FEED, Map.of(
        "BASEURI", baseUri, "ENDPOINT", endpoint, "LASTUPDATED", datetime(DateTime.now().getMillis())));
  }

  /**
   * The document of one entry, from its data as the entry template reads it.
   */
  public static String entry(final Map<String, Object> data) {
    data.put("NAMESPACES", " xmlns=\"http://www.w3.org/2005/Atom\""
        + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""
        + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"");
    return "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n"
        + ODataTemplates.interpolate(ODataTemplates.NUGET_ENTRY, data);
  }

  private static String resource(final String name) {
    try (InputStream in = ODataFeedUtils.class.getResourceAsStream(name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}

package com.telralix.nexus.repository.nuget.odata;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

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

  private static String resource(final String name) {
    try (InputStream in = ODataFeedUtils.class.getResourceAsStream(name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}

package com.telralix.nexus.repository.nuget.odata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.sonatype.nexus.repository.view.Parameters;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The OData query of a request.
 */
public final class ODataUtils
{
  private ODataUtils() {
  }

  /**
   * The request's query parameters by name, the first value of each.
   */
  public static Map<String, String> asMap(final Parameters parameters) {
    Map<String, String> query = new LinkedHashMap<>();
    parameters.forEach(entry -> query.putIfAbsent(entry.getKey(), entry.getValue()));
    return query;
  }

  /**
   * The strings as a JSON array.
   */
  public static String asJson(final List<String> values) {
    try {
      return new ObjectMapper().writeValueAsString(values);
    }
    catch (JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The query string of the parameters, each name and value URL-encoded.
   */
  public static String queryString(final Map<String, String> parameters) {
    return parameters.entrySet().stream()
        .map(e -> URLEncoder.encode(e.getKey(), UTF_8) + "=" + URLEncoder.encode(e.getValue(), UTF_8))
        .collect(Collectors.joining("&"));
  }
}

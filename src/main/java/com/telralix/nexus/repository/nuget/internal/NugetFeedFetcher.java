/*
 * Fetches remote NuGet V2 feeds over HTTP with one shared client and turns each Atom entry into a
 * flat map of metadata. cachePackageFeed sends the request through send, and fetch parses a 200
 * answer into a namespace-aware DOM; the consumer then gets one map per entry in document order.
 * fetchText returns a plain body such as a count. Interruption and parse failures surface as
 * IOException.
 */
package com.telralix.nexus.repository.nuget.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.xml.parsers.DocumentBuilderFactory;

import com.telralix.nexus.repository.nuget.odata.ODataConsumer;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a remote V2 feed (or a single entry) over HTTP and hands each package's metadata to a consumer: its
 * properties by upper-cased name (ID, VERSION, ...) and LOCATION, the URL of its content.
 */
@Named
@Singleton
public class NugetFeedFetcher
    extends ComponentSupport
{
  /**
   * Namespaces used to find Atom entries and their content, and the OData properties block inside
   * each entry.
   */
  private static final String ATOM = "http://www.w3.org/2005/Atom";

  private static final String METADATA = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";

  /**
   * Built once and shared by every request; it follows redirects except from HTTPS to HTTP.
   */
  private final HttpClient httpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

  /**
   * Reads the feed at the URI for the repository, its next links not followed; a feed that can't be had reads
   * none.
   */
  public void cachePackageFeed(final Repository repository, final URI uri, final boolean followNextLinks,
                              final ODataConsumer consumer) throws IOException
  {
    log.debug("Reading the feed {} for {}", uri, repository.getName());
    Document feed = fetch(uri);
    // A non-200 answer comes back as null, and the consumer is then never called.
    if (feed == null) {
      return;
    }
    NodeList entries = feed.getElementsByTagNameNS(ATOM, "entry");
    for (int i = 0; i < entries.getLength(); i++) {
      consumer.consume(metadata((Element) entries.item(i)));
    }
  }

  /**
   * The body of what the URI answers, as text; null when it answers other than 200.
   */
  @Nullable
  public String fetchText(final URI uri) throws IOException {
    HttpResponse<String> response = send(uri, HttpResponse.BodyHandlers.ofString());
    return response.statusCode() == HttpStatus.OK ? response.body() : null;
  }

  private <T> HttpResponse<T> send(final URI uri, final HttpResponse.BodyHandler<T> body) throws IOException {
    try {
      return httpClient.send(HttpRequest.newBuilder(uri).GET().build(), body);
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping, so callers further up can still see that the
      // thread was interrupted.
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
  }

  private Document fetch(final URI uri) throws IOException {
    try {
      HttpResponse<InputStream> response = send(uri, HttpResponse.BodyHandlers.ofInputStream());
      try (InputStream body = response.body()) {
        // The try block closes the body stream even when the status is not 200 and nothing is
        // parsed.
        if (response.statusCode() != HttpStatus.OK) {
          log.debug("The feed {} answered {}", uri, response.statusCode());
          return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Documents that declare a DOCTYPE fail to parse and end up as the IOException below.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(body);
      }
    }
    catch (Exception e) {
      // An IOException passes through unchanged; parser setup and parse errors are wrapped with
      // the feed's URI.
      throw e instanceof IOException ? (IOException) e : new IOException("Unreadable feed " + uri, e);
    }
  }

  private static Map<String, String> metadata(final Element entry) {
    Map<String, String> metadata = new HashMap<>();
    NodeList properties = entry.getElementsByTagNameNS(METADATA, "properties");
    if (properties.getLength() > 0) {
      // Only direct child elements of the first properties block are read, and a repeated name
      // keeps the last value; names are upper-cased with the English locale, e.g. Id becomes ID.
      for (Node property = properties.item(0).getFirstChild(); property != null; property = property.getNextSibling()) {
        if (property instanceof Element) {
          metadata.put(property.getLocalName().toUpperCase(Locale.ENGLISH), property.getTextContent());
        }
      }
    }
    NodeList content = entry.getElementsByTagNameNS(ATOM, "content");
    if (content.getLength() > 0) {
      metadata.put("LOCATION", ((Element) content.item(0)).getAttribute("src"));
    }
    return metadata;
  }
}

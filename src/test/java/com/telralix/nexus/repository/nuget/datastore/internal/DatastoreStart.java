/*
 * Starts the datastore-mode launcher once per run and gives the tests plain HTTP access to it.
 * launcher is synchronized and lazy, so the first caller sets the nexus.nuget.upstream property to
 * the orient start's nuget-hosted URL and starts the launcher, and every later caller gets the
 * same instance. send builds a GET under /repository/, and get and json read its body as UTF-8
 * text or a JSON tree without looking at the status code.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.telralix.nexus.repository.nuget.internal.orient.OrientStart;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.sonatype.nexus.launcher.Launcher;

/**
 * The start in datastore mode, shared by the tests of one run, its upstream the orient start's nuget-hosted.
 */
public final class DatastoreStart
{
  /**
   * One client for all requests of the run.
   */
  private static final HttpClient client = HttpClient.newHttpClient();

  private static final ObjectMapper mapper = new ObjectMapper();

  private static Launcher launcher;

  private DatastoreStart() {
  }

  public static synchronized Launcher launcher() throws Exception {
    if (launcher == null) {
      // Set before the launcher starts, so it is in place while the start sets itself up.
      System.setProperty("nexus.nuget.upstream", upstream());
      launcher = new Launcher("datastore").start(0);
    }
    return launcher;
  }

  /**
   * Creates a proxy of the remote, as the start creates its own, with the NuGet version given.
   */
  public static void createProxy(final String name, final String remoteUrl, final String nugetVersion)
      throws Exception
  {
    Map<String, Map<String, Object>> attributes = new HashMap<>();
    // Mutable maps, as the group attributes elsewhere are built.
    attributes.put("proxy", new HashMap<>(Map.of("remoteUrl", remoteUrl)));
    attributes.put("nugetProxy", new HashMap<>(Map.of("nugetVersion", nugetVersion)));
    launcher().create(name, "nuget-proxy", attributes);
  }

  public static String upstream() throws Exception {
    return OrientStart.launcher().baseUrl() + "/repository/nuget-hosted";
  }

  public static JsonNode json(final String path) throws Exception {
    return mapper.readTree(get(path));
  }

  public static String get(final String path) throws Exception {
    return new String(send(path).body(), StandardCharsets.UTF_8);
  }

  /**
   * GET of the path under /repository/.
   */
  public static HttpResponse<byte[]> send(final String path) throws Exception {
    // A path such as nuget-group/index.json becomes the launcher's base URL plus
    // /repository/nuget-group/index.json; the response is returned whatever its status.
    return client.send(HttpRequest.newBuilder(URI.create(launcher().baseUrl() + "/repository/" + path)).GET().build(),
        HttpResponse.BodyHandlers.ofByteArray());
  }
}

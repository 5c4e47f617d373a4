// Not the host's API: a small stand-in of an upstream NuGet server for the repository signatures, which this
// project's hosted repository doesn't offer. From the files of a folder (stubs/signatures) it serves a service
// index that names only its repository signatures index, that index (index.json, its ${BASE} standing for this
// server's address) and the certificates the index lists.
package org.sonatype.nexus.launcher;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SignaturesUpstream
{
  private final Path files;

  private HttpServer server;

  public SignaturesUpstream(final Path files) {
    this.files = files;
  }

  public SignaturesUpstream start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", this::serve);
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  public String baseUrl() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  private void serve(final HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] body = null;
    if ("/index.json".equals(path)) {
      body = ("{\"version\":\"3.0.0\",\"resources\":[{\"@id\":\"" + baseUrl()
          + "/repository-signatures/5.0.0/index.json\",\"@type\":\"RepositorySignatures/5.0.0\"}]}")
          .getBytes(StandardCharsets.UTF_8);
    }
    else if ("/repository-signatures/5.0.0/index.json".equals(path)) {
      body = Files.readString(files.resolve("index.json")).replace("${BASE}", baseUrl())
          .getBytes(StandardCharsets.UTF_8);
    }
    else if (path.startsWith("/certificates/") && Files.isRegularFile(files.resolve(path.substring(14)))) {
      body = Files.readAllBytes(files.resolve(path.substring(14)));
    }
    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
    if (body != null) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }
}

package com.telralix.nexus.repository.nuget.internal.orient;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sonatype.nexus.launcher.Launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * nuget-hosted as the start creates it in orient mode, answering through its view over HTTP.
 */
public class OrientNugetHostedRecipeTest
{
  private static Launcher launcher;

  private static final HttpClient client = HttpClient.newHttpClient();

  @BeforeClass
  public static void start() throws Exception {
    launcher = new Launcher("orient").start(0);
  }

  @AfterClass
  public static void stop() {
    launcher.stop();
  }

  static HttpResponse<byte[]> send(final String method, final String path) throws Exception {
    return client.send(HttpRequest.newBuilder(URI.create(launcher.baseUrl() + path))
        .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  /**
   * A .nupkg holding only its nuspec.
   */
  static byte[] nupkg(final String id, final String version) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(id + ".nuspec"));
      zip.write(("<?xml version=\"1.0\"?><package xmlns=\"http://schemas.microsoft.com/packaging/2013/05/nuspec.xsd\">"
          + "<metadata><id>" + id + "</id><version>" + version + "</version><authors>Jane Doe</authors>"
          + "<description>A package for tests</description></metadata></package>").getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  /**
   * Pushes the body as `nuget push` does: multipart form data with one file part.
   */
  static HttpResponse<byte[]> push(final String repository, final byte[] body) throws Exception {
    String boundary = "nuget-push-boundary";
    ByteArrayOutputStream form = new ByteArrayOutputStream();
    form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"package\"; filename=\"package.nupkg\"\r\n"
        + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    form.write(body);
    form.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
    return client.send(HttpRequest.newBuilder(URI.create(launcher.baseUrl() + "/repository/" + repository + "/"))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .PUT(HttpRequest.BodyPublishers.ofByteArray(form.toByteArray())).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  @Test
  public void pushStoresThePackageWithItsNuspecMetadata() throws Exception {
    assertEquals(201, push("nuget-hosted", nupkg("Pushed.Package", "1.0.0")).statusCode());
    String versions = new String(send("GET", "/repository/nuget-hosted/v3/content/pushed.package/index.json").body(),
        StandardCharsets.UTF_8);
    assertEquals("{\"versions\":[\"1.0.0\"]}", versions);
  }

  @Test
  public void pushOfNoPackageIsRefusedAndStoresNothing() throws Exception {
    String before = new String(send("GET", "/repository/nuget-hosted/v3/query").body(), StandardCharsets.UTF_8);
    HttpResponse<byte[]> response = push("nuget-hosted", "not a package".getBytes(StandardCharsets.UTF_8));
    assertEquals(400, response.statusCode());
    assertTrue(new String(response.body(), StandardCharsets.UTF_8).contains("m:error"));
    assertEquals(before, new String(send("GET", "/repository/nuget-hosted/v3/query").body(), StandardCharsets.UTF_8));
  }

  @Test
  public void downloadAnswersThePushedBytes() throws Exception {
    byte[] nupkg = nupkg("Download.Package", "2.1.0");
    push("nuget-hosted", nupkg);
    assertArrayEquals(nupkg, send("GET", "/repository/nuget-hosted/Download.Package/2.1.0").body());
    assertEquals(404, send("GET", "/repository/nuget-hosted/Download.Package/9.9.9").statusCode());
  }

  @Test
  public void deleteRemovesThePackage() throws Exception {
    push("nuget-hosted", nupkg("Deleted.Package", "1.0.0"));
    assertEquals(204, send("DELETE", "/repository/nuget-hosted/Deleted.Package/1.0.0").statusCode());
    assertEquals(404, send("GET", "/repository/nuget-hosted/Deleted.Package/1.0.0").statusCode());
    assertEquals(404, send("DELETE", "/repository/nuget-hosted/Deleted.Package/1.0.0").statusCode());
  }

  @Test
  public void packageRouteAnswersNotFoundOnEmptyRepository() throws Exception {
    assertEquals(404, send("GET", "/repository/nuget-hosted/SomeId/1.0.0").statusCode());
  }

  @Test
  public void unknownRepositoryAnswersNotFound() throws Exception {
    assertEquals(404, send("GET", "/repository/no-such-repository/SomeId/1.0.0").statusCode());
  }
}

/*
 * Starts the repository manager in orient mode once, on first use, and gives the tests helpers to
 * send requests, build minimal .nupkg files and push them. The launcher stays in a static field
 * for the rest of the run, and one HTTP client is shared. Responses are read as bytes, and get
 * decodes them as UTF-8.
 */
package com.telralix.nexus.repository.nuget.internal.orient

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.sonatype.nexus.launcher.Launcher

/**
 * The start in orient mode, shared by the tests of one run, and requests to it as a NuGet client sends them.
 */
final class OrientStart
{
  private static Launcher launcher

  private static final HttpClient client = HttpClient.newHttpClient()

  private OrientStart() {
  }

  // Synchronized so that concurrent first calls start only one launcher.
  static synchronized Launcher launcher() {
    if (launcher == null) {
      launcher = new Launcher('orient').start(0)
    }
    return launcher
  }

  static String get(final String path) {
    return new String(send('GET', path).body(), StandardCharsets.UTF_8)
  }

  // Each method is sent without a body, and the status is not checked here. Callers inspect the
  // response themselves.
  static HttpResponse<byte[]> send(final String method, final String path) {
    return client.send(HttpRequest.newBuilder(URI.create(launcher().baseUrl() + path))
        .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofByteArray())
  }

  /**
   * A .nupkg holding only its nuspec.
   */
  static byte[] nupkg(final String id, final String version) {
    // The empty string adds nothing to the nuspec metadata.
    return nupkg(id, version, '')
  }

  /**
   * A .nupkg whose nuspec metadata also holds the given XML.
   */
  static byte[] nupkg(final String id, final String version, final String metadata) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream()
    // The zip must be closed before toByteArray, because closing writes the archive's central
    // directory. Reading the bytes earlier would give an incomplete archive.
    new ZipOutputStream(bytes).withCloseable { ZipOutputStream zip ->
      zip.putNextEntry(new ZipEntry(id + '.nuspec'))
      // The id, version and extra metadata go into the XML as given, so the metadata argument has
      // to be a well-formed fragment for the metadata element.
      zip.write(('<?xml version="1.0"?><package xmlns="http://schemas.microsoft.com/packaging/2013/05/nuspec.xsd">'
          + '<metadata><id>' + id + '</id><version>' + version + '</version><authors>Jane Doe</authors>'
          + '<description>A package for tests</description>' + metadata + '</metadata></package>').getBytes(StandardCharsets.UTF_8))
    }
    return bytes.toByteArray()
  }

  /**
   * Pushes the body as `nuget push` does: multipart form data with one file part.
   */
  static HttpResponse<byte[]> push(final String repository, final byte[] body) {
    String boundary = 'nuget-push-boundary'
    ByteArrayOutputStream form = new ByteArrayOutputStream()
    // The part headers are encoded as ISO-8859-1, one byte per character. The single file part is
    // named package with filename package.nupkg.
    form.write(('--' + boundary + '\r\nContent-Disposition: form-data; name="package"; filename="package.nupkg"\r\n'
        + 'Content-Type: application/octet-stream\r\n\r\n').getBytes(StandardCharsets.ISO_8859_1))
    form.write(body)
    form.write(('\r\n--' + boundary + '--\r\n').getBytes(StandardCharsets.ISO_8859_1))
    // The push is a PUT to the repository root with a trailing slash. The response is returned
    // unchecked so tests can assert 201 or 400.
    return client.send(HttpRequest.newBuilder(URI.create(launcher().baseUrl() + '/repository/' + repository + '/'))
        .header('Content-Type', 'multipart/form-data; boundary=' + boundary)
        .PUT(HttpRequest.BodyPublishers.ofByteArray(form.toByteArray())).build(), HttpResponse.BodyHandlers.ofByteArray())
  }
}

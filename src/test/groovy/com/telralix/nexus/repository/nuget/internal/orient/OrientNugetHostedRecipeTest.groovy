/*
 * Exercises nuget-hosted in the shared orient-mode start over HTTP: a push, a refused push, a
 * download and a delete. Each test uses a package id of its own, so the outcomes do not depend on
 * the order in which tests run against the shared start.
 */
package com.telralix.nexus.repository.nuget.internal.orient

import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets

import org.junit.Test

import static org.junit.Assert.assertArrayEquals
import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertTrue
import static com.telralix.nexus.repository.nuget.internal.orient.OrientStart.get
import static com.telralix.nexus.repository.nuget.internal.orient.OrientStart.nupkg
import static com.telralix.nexus.repository.nuget.internal.orient.OrientStart.push
import static com.telralix.nexus.repository.nuget.internal.orient.OrientStart.send

/**
 * nuget-hosted as the start creates it in orient mode, answering through its view over HTTP.
 */
class OrientNugetHostedRecipeTest
{
  @Test
  void pushStoresThePackageWithItsNuspecMetadata() {
    // An accepted push answers 201. The V3 content index then lists the version under the
    // lower-cased id.
    assertEquals(201, push('nuget-hosted', nupkg('Pushed.Package', '1.0.0')).statusCode())
    String versions = get('/repository/nuget-hosted/v3/content/pushed.package/index.json')
    assertEquals('{"versions":["1.0.0"]}', versions)
  }

  @Test
  void pushOfNoPackageIsRefusedAndStoresNothing() {
    // The search answer before the push is compared with the one after it, so a refused push must
    // leave search unchanged.
    String before = get('/repository/nuget-hosted/v3/query')
    HttpResponse<byte[]> response = push('nuget-hosted', 'not a package'.getBytes(StandardCharsets.UTF_8))
    assertEquals(400, response.statusCode())
    // The error body is OData XML containing an m:error element.
    assertTrue(new String(response.body(), StandardCharsets.UTF_8).contains('m:error'))
    assertEquals(before, get('/repository/nuget-hosted/v3/query'))
  }

  @Test
  void downloadAnswersThePushedBytes() {
    byte[] nupkg = nupkg('Download.Package', '2.1.0')
    push('nuget-hosted', nupkg)
    assertArrayEquals(nupkg, send('GET', '/repository/nuget-hosted/Download.Package/2.1.0').body())
    // A version that was never pushed answers 404.
    assertEquals(404, send('GET', '/repository/nuget-hosted/Download.Package/9.9.9').statusCode())
  }

  @Test
  void deleteRemovesThePackage() {
    push('nuget-hosted', nupkg('Deleted.Package', '1.0.0'))
    // The first delete answers 204. A later GET and a repeated DELETE both answer 404 because the
    // package is gone.
    assertEquals(204, send('DELETE', '/repository/nuget-hosted/Deleted.Package/1.0.0').statusCode())
    assertEquals(404, send('GET', '/repository/nuget-hosted/Deleted.Package/1.0.0').statusCode())
    assertEquals(404, send('DELETE', '/repository/nuget-hosted/Deleted.Package/1.0.0').statusCode())
  }
}

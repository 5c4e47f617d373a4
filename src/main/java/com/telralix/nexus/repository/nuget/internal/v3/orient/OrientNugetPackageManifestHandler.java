/*
 * Returns the .nuspec manifest of a stored NuGet package as XML. handle checks that the two
 * package id tokens in the route are equal, fetches the package content from
 * OrientNugetV3HostedFacet, and reads it as a zip archive to find the first entry whose name ends
 * in .nuspec. A mismatch, missing content or an archive without such an entry each gives 404. An
 * IOException while reading gives 500 naming the id and version.
 */
package com.telralix.nexus.repository.nuget.internal.v3.orient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

public class OrientNugetPackageManifestHandler
    extends ComponentSupport
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Map<String, String> tokens = context.getAttributes().get(TokenMatcher.State.class).getTokens();

    try {
      validateTokens(tokens, context.getRequest().getPath());
    }
    catch (IllegalArgumentException e) {
      return new Response.Builder()
          .status(new Status(false, HttpStatus.NOT_FOUND, "The specified blob does not exist."))
          .build();
    }

    String packageId = tokens.get("package_id");
    String version = tokens.get("package_version");

    OrientNugetV3HostedFacet hostedFacet = context.getRepository().facet(OrientNugetV3HostedFacet.class);
    Content content = hostedFacet.getAssetContent(packageId, version);

    if (content == null) {
      return new Response.Builder()
          .status(new Status(false, HttpStatus.NOT_FOUND, "The specified blob does not exist."))
          .build();
    }
    else {
      String manifest;
      try {
        // Entries are scanned in archive order, so only the bytes up to and including the nuspec
        // entry are read.
        manifest = getManifestFromContent(content);
      }
      catch (IOException e) {
        String errorString =
            String.format("Internal error retrieving manifest file for package ID %s with version %s.", packageId, version);
        return new Response.Builder()
            .status(new Status(false, HttpStatus.INTERNAL_SERVER_ERROR, errorString))
            .build();
      }

      if (manifest != null) {
        // The manifest text is sent as read and labelled application/xml.
        StringPayload plainTextPayload = new StringPayload(manifest, "application/xml");
        return new Response.Builder()
            .status(new Status(true, HttpStatus.OK))
            .payload(plainTextPayload)
            .build();
      }
      else {
        return new Response.Builder()
            .status(new Status(false, HttpStatus.NOT_FOUND, "The specified blob does not exist."))
            .build();
      }
    }
  }

  private String getManifestFromContent(Content content) throws IOException {
    String manifest = null;
    // Both streams close when the block exits, including after the early break or an exception.
    try (InputStream inputStream = content.openInputStream();
         ZipInputStream zis = new ZipInputStream(inputStream)) {

      ZipEntry entry;

      while ((entry = zis.getNextEntry()) != null) {
        if (entry.getName().endsWith(".nuspec")) {
          // ZipInputStream reports end of stream at the end of the current entry, so this reads
          // only the nuspec entry, decoded as UTF-8. The first matching name wins even when later
          // entries also end in .nuspec.
          manifest = IOUtils.toString(zis, StandardCharsets.UTF_8);
          break;
        }
      }
    }
    return manifest;
  }

  private void validateTokens(Map<String, String> tokens, String path) {
    String packageId = tokens.get("package_id");
    String packageId2 = tokens.get("package_id_2");

    // The route carries the id twice, for example "Foo" in both places. "Foo" against "Bar" fails,
    // and because equals is case-sensitive, "Foo" against "foo" fails too.
    if(!packageId.equals(packageId2)) {
      log.error("Requested package attributes do not match: " + path);
      throw new IllegalArgumentException();
    }
  }
}

/*
 * Static helpers for the NuGet datastore: they store incoming content as a cached asset, map a
 * request context to the path its asset is stored under, and convert between JSON Content payloads
 * and Java objects through one shared ObjectMapper. assetName picks the path from the AssetKind
 * attribute, which must already be set on the context, and storeContent saves content under such a
 * path. deserialize and asJsonContent go in opposite directions over the same mapper.
 */
package com.telralix.nexus.repository.nuget.datastore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;
import com.telralix.nexus.repository.nuget.v3.AssetKind;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.ContentTypes;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public class NugetAssetUtils
{
  /**
   * Every SERVICE_INDEX request maps to this one fixed path, so the index is kept as a single
   * asset whatever the request path was.
   */
  public static final String INDEX_NAME_ASSET_PATH = "/index.json";

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private NugetAssetUtils() {
  }

  public static Content storeContent(final Repository repository, final Content content, final String assetName) {
    // The content is ingested into a temporary blob hashed with NugetPackageUtils.HASH_ALGORITHMS;
    // try-with-resources closes that temp blob on exit, so the asset must be saved from it inside
    // this block.
    try (TempBlob tempBlob = repository.facet(ContentFacet.class).blobs()
        .ingest(content, NugetPackageUtils.HASH_ALGORITHMS)) {
      // Returns the saved asset re-read as downloadable Content, not the incoming content, after
      // the asset has been marked as cached from the incoming content.
      return repository.facet(ContentFacet.class)
          .assets()
          .path(assetName)
          .blob(tempBlob)
          .save()
          .markAsCached(content)
          .download();
    }
  }

  public static <T> T readContent(final ObjectMapper objectMapper,
                                  final InputStream inputStream,
                                  final Class<T> clazz) throws IOException
  {
    try {
      return objectMapper.readValue(inputStream, clazz);
    }
    finally {
      // The stream is closed even when parsing throws, so callers hand ownership of inputStream to
      // this method.
      inputStream.close();
    }
  }

  public static String assetName(Context context) {
    // The AssetKind must already be among the context attributes; require does not fall back to a
    // default.
    return switch (context.getAttributes().require(AssetKind.class)) {
      case SERVICE_INDEX -> INDEX_NAME_ASSET_PATH;
      // prependIfMissing adds a leading slash only when the joined package id and version do not
      // already start with one.
      case CONTENT -> StringUtils.prependIfMissing(
          NugetV3ProxyUtil.joinPath(NugetContentMatcher.getContentPackageId(context),
              NugetContentMatcher.getContentVersion(context)), "/");
      // Other kinds use the request path with its slashes trimmed and one leading slash restored,
      // e.g. /v3/registration/foo/ becomes /v3/registration/foo.
      default -> StringUtils
          .prependIfMissing(NugetV3ProxyUtil.trimSlashes(context.getRequest().getPath()), "/");
    };
  }

  /**
   * The JSON content read as the given type.
   */
  public static <T> T deserialize(final Content content, final Class<T> type) throws IOException {
    return readContent(MAPPER, content.openInputStream(), type);
  }

  public static Content asJsonContent(final Object value) throws IOException {
    // The whole value is serialized to bytes in memory and the payload is labelled
    // application/json.
    return new Content(new BytesPayload(MAPPER.writeValueAsBytes(value), ContentTypes.APPLICATION_JSON));
  }

  /**
   * Sets each attribute of the one content on the other.
   */
  public static void copyAttributes(final Content from, final Content to) {
    // Keys already on the target are overwritten and keys found only on the target are kept.
    from.getAttributes().entries().forEach(entry -> to.getAttributes().set(entry.getKey(), entry.getValue()));
  }
}

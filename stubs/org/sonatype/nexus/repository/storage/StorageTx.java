// Stand-in for the host's API: a storage transaction; here every change is applied at once, in memory.
package org.sonatype.nexus.repository.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;

import com.google.common.hash.HashCode;
import org.joda.time.DateTime;

public class StorageTx
{
  private final StorageDatabase database;

  public StorageTx(final StorageDatabase database) {
    this.database = database;
  }

  public Bucket findBucket(final Repository repository) {
    // Each call builds a new bucket that carries only the repository name, whereas the host reads
    // the repository's stored bucket record.
    return new Bucket(repository.getName());
  }

  public Component createComponent(final Bucket bucket, final Format format) {
    return new Component().bucketId(bucket.getRepositoryName()).format(format.getValue());
  }

  public Asset createAsset(final Bucket bucket, final Format format) {
    return new Asset().bucketId(bucket.getRepositoryName()).format(format.getValue());
  }

  public Asset createAsset(final Bucket bucket, final Component component) {
    return new Asset().bucketId(bucket.getRepositoryName()).format(component.format()).componentId(component.getId());
  }

  public void saveComponent(final Component component) {
    save(component, database.components);
  }

  public void saveAsset(final Asset asset) {
    save(asset, database.assets);
  }

  private <T extends MetadataNode<?>> void save(final T node, final Map<String, T> table) {
    if (node.getId() == null) {
      node.setId(database.nextId());
    }
    node.lastUpdated(DateTime.now());
    table.put(node.getId(), node);
  }

  public void deleteComponent(final Component component) {
    browseAssets(component).forEach(this::deleteAsset);
    database.components.remove(component.getId());
  }

  public void deleteAsset(final Asset asset) {
    database.assets.remove(asset.getId());
    if (asset.blobRef() != null) {
      database.blobs.remove(asset.blobRef());
    }
  }

  public Iterable<Component> findComponents(final Query query, final Iterable<Repository> repositories) {
    Set<String> buckets = names(repositories);
    return sorted(database.components.values().stream()
        .filter(c -> buckets.contains(c.bucketId()) && query.matches(c)));
  }

  public Iterable<Component> findComponentsByNameCaseInsensitive(final String name,
                                                                 final Iterable<Repository> repositories,
                                                                 @Nullable final String querySuffix)
  {
    // querySuffix is ignored here, whereas the host appends it to the end of the query it runs.
    return findComponents(Query.builder().where("ci_name").eq(name.toLowerCase(Locale.ENGLISH)).build(),
        repositories);
  }

  @Nullable
  public Asset findAssetWithProperty(final String property, final Object value, final Bucket bucket) {
    Query query = Query.builder().where(property).eq(value).build();
    return database.assets.values().stream()
        .filter(a -> a.bucketId().equals(bucket.getRepositoryName()) && query.matches(a))
        .findFirst().orElse(null);
  }

  @Nullable
  public Asset findAssetWithProperty(final String property, final Object value, final Component component) {
    Query query = Query.builder().where(property).eq(value).build();
    return StreamSupport.stream(browseAssets(component).spliterator(), false)
        .filter(query::matches).findFirst().orElse(null);
  }

  @Nullable
  public Component findComponent(final String id) {
    return database.components.get(id);
  }

  public Iterable<Asset> browseAssets(final Component component) {
    return sorted(database.assets.values().stream().filter(a -> component.getId().equals(a.componentId())));
  }

  @Nullable
  public Asset firstAsset(final Component component) {
    return StreamSupport.stream(browseAssets(component).spliterator(), false).findFirst().orElse(null);
  }

  @Nullable
  public Blob getBlob(final BlobRef blobRef) {
    return database.blobs.get(blobRef);
  }

  public Blob requireBlob(final BlobRef blobRef) {
    Blob blob = getBlob(blobRef);
    if (blob == null) {
      throw new IllegalStateException("Missing blob: " + blobRef);
    }
    return blob;
  }

  /**
   * Stores the stream as a new blob and attaches it to the asset.
   */
  public AssetBlob setBlob(final Asset asset,
                           final String blobName,
                           final InputStream inputStream,
                           final Iterable<HashAlgorithm> hashAlgorithms,
                           @Nullable final Map<String, String> headers,
                           @Nullable final String contentType,
                           final boolean skipContentVerification) throws IOException
  {
    // headers and skipContentVerification are ignored here, so only the blob name header is stored
    // and no content check runs, whereas the host stores the given headers and checks the content
    // type unless told to skip.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    inputStream.transferTo(bytes);
    AssetBlob assetBlob = createBlob(blobName, bytes.toByteArray(), hashAlgorithms, contentType);
    attachBlob(asset, assetBlob);
    return assetBlob;
  }

  public AssetBlob createBlob(final String blobName,
                              final byte[] bytes,
                              final Iterable<HashAlgorithm> hashAlgorithms,
                              @Nullable final String contentType)
  {
    Map<String, String> headers = new HashMap<>();
    headers.put("BlobStore.blob-name", blobName);
    Blob blob = database.storeBlob(bytes, headers);
    return new AssetBlob(blob, hash(bytes, hashAlgorithms), contentType);
  }

  /**
   * Attaches the blob to the asset: its reference, size, content type and checksums; a blob it held
   * before is dropped.
   */
  public void attachBlob(final Asset asset, final AssetBlob assetBlob) {
    if (asset.blobRef() != null && !asset.blobRef().equals(assetBlob.getBlobRef())) {
      database.blobs.remove(asset.blobRef());
    }
    asset.blobRef(assetBlob.getBlobRef());
    asset.size(assetBlob.getSize());
    asset.contentType(assetBlob.getContentType());
    assetBlob.getHashes().forEach((algorithm, code) ->
        asset.attributes().child("checksum").set(algorithm.name(), code.toString()));
  }

  static Map<HashAlgorithm, HashCode> hash(final byte[] bytes, final Iterable<HashAlgorithm> hashAlgorithms) {
    Map<HashAlgorithm, HashCode> hashes = new HashMap<>();
    for (HashAlgorithm algorithm : hashAlgorithms) {
      hashes.put(algorithm, algorithm.function().hashBytes(bytes));
    }
    return hashes;
  }

  private static Set<String> names(final Iterable<Repository> repositories) {
    return StreamSupport.stream(repositories.spliterator(), false).map(Repository::getName).collect(Collectors.toSet());
  }

  private static <T extends MetadataNode<?>> List<T> sorted(final java.util.stream.Stream<T> nodes) {
    return nodes.sorted(Comparator.comparingLong(n -> Long.parseLong(n.getId()))).collect(Collectors.toList());
  }
}

// Stand-in for the host's API: the datastore-style storage of one repository, in memory: components by
// name and version, assets by path, each asset holding its blob's bytes, hashes and attributes.
package org.sonatype.nexus.repository.content.facet;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import com.google.common.hash.HashCode;
import org.joda.time.DateTime;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssetBuilder;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.fluent.FluentBlobs;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.fluent.FluentComponentBuilder;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public abstract class ContentFacetSupport
    extends FacetSupport
    implements ContentFacet
{
  /**
   * Components and assets live only in these lists for this facet's life, unlike the host, which
   * keeps them in its database and blob store.
   */
  private final List<StoredComponent> components = new CopyOnWriteArrayList<>();

  private final List<StoredAsset> assets = new CopyOnWriteArrayList<>();

  @Override
  public FluentComponents components() {
    return new FluentComponents()
    {
      @Override
      public FluentComponentBuilder name(final String name) {
        return new ComponentBuilder(name);
      }

      @Override
      public Collection<String> versions(final String namespace, final String name) {
        // The namespace argument is ignored here, unlike the host, which lists versions only for
        // the given namespace and name.
        return components.stream().filter(c -> c.name.equals(name)).map(c -> c.version).collect(Collectors.toList());
      }
    };
  }

  @Override
  public FluentAssets assets() {
    return AssetBuilder::new;
  }

  @Override
  public FluentBlobs blobs() {
    return new FluentBlobs()
    {
      @Override
      public TempBlob ingest(final Payload payload, final Iterable<HashAlgorithm> hashAlgorithms) {
        try (InputStream in = payload.openInputStream()) {
          return ingest(in, payload.getContentType(), hashAlgorithms);
        }
        catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }

      @Override
      public TempBlob ingest(final InputStream in, @Nullable final String contentType,
                             final Iterable<HashAlgorithm> hashAlgorithms)
      {
        // Reads the whole body into memory and hashes the bytes; the host instead streams it into
        // a temporary blob in the blob store.
        byte[] bytes;
        try {
          bytes = in.readAllBytes();
        }
        catch (IOException e) {
          throw new UncheckedIOException(e);
        }
        Map<HashAlgorithm, HashCode> hashes = new LinkedHashMap<>();
        hashAlgorithms.forEach(algorithm -> hashes.put(algorithm, algorithm.function().hashBytes(bytes)));
        return new TempBlob(new Blob(null, bytes, Map.of()), hashes, contentType);
      }
    };
  }

  private class ComponentBuilder
      implements FluentComponentBuilder
  {
    private final String name;

    private String version = "";

    ComponentBuilder(final String name) {
      this.name = name;
    }

    @Override
    public FluentComponentBuilder version(final String version) {
      this.version = version;
      return this;
    }

    @Override
    public Optional<FluentComponent> find() {
      // Matches name and version only; the host also keys components by namespace.
      return components.stream().filter(c -> c.name.equals(name) && c.version.equals(version))
          .map(FluentComponent.class::cast).findFirst();
    }

    @Override
    public FluentComponent getOrCreate() {
      return find().orElseGet(() -> {
        StoredComponent component = new StoredComponent(name, version);
        components.add(component);
        return component;
      });
    }
  }

  /**
   * What a stored component and asset share: their repository and attributes.
   */
  private abstract class StoredContent
  {
    final NestedAttributesMap attributes = new NestedAttributesMap("attributes", new LinkedHashMap<>());

    public Repository repository() {
      return getRepository();
    }

    public NestedAttributesMap attributes() {
      return attributes;
    }

    public NestedAttributesMap attributes(final String key) {
      return attributes.child(key);
    }
  }

  private class StoredComponent
      extends StoredContent
      implements FluentComponent
  {
    private final String name;

    private final String version;

    StoredComponent(final String name, final String version) {
      this.name = name;
      this.version = version;
    }

    @Override
    public String name() {
      return name;
    }

    @Override
    public String version() {
      return version;
    }

    @Override
    public FluentComponent withAttribute(final String key, final Object value) {
      attributes.set(key, value);
      return this;
    }

    @Override
    public Collection<FluentAsset> assets() {
      return assets.stream().filter(a -> a.component == this).collect(Collectors.toList());
    }
  }

  private class AssetBuilder
      implements FluentAssetBuilder
  {
    private final String path;

    private Component component;

    private TempBlob blob;

    AssetBuilder(final String path) {
      this.path = path;
    }

    @Override
    public FluentAssetBuilder component(final Component component) {
      this.component = component;
      return this;
    }

    @Override
    public FluentAssetBuilder blob(final TempBlob blob) {
      this.blob = blob;
      return this;
    }

    @Override
    public Optional<FluentAsset> find() {
      return assets.stream().filter(a -> a.path.equals(path)).map(FluentAsset.class::cast).findFirst();
    }

    @Override
    public FluentAsset save() {
      StoredAsset asset = (StoredAsset) find().orElseGet(() -> {
        StoredAsset created = new StoredAsset(path);
        assets.add(created);
        return created;
      });
      if (component != null) {
        asset.component = component;
      }
      return blob == null ? asset : asset.attach(blob);
    }
  }

  private class StoredAsset
      extends StoredContent
      implements FluentAsset
  {
    private final String path;

    private Component component;

    private byte[] bytes;

    private String contentType;

    private Map<HashAlgorithm, HashCode> hashes = Map.of();

    private DateTime lastModified;

    StoredAsset(final String path) {
      this.path = path;
    }

    @Override
    public String path() {
      return path;
    }

    @Override
    public FluentAsset withAttribute(final String key, final Object value) {
      attributes.set(key, value);
      return this;
    }

    @Override
    public boolean hasBlob() {
      return bytes != null;
    }

    @Override
    public Optional<AssetBlob> blob() {
      return hasBlob() ? Optional.of(new AssetBlob() { }) : Optional.empty();
    }

    @Override
    public FluentAsset attach(final TempBlob blob) {
      bytes = blob.getBlob().getBytes();
      contentType = blob.getContentType();
      hashes = blob.getHashes();
      lastModified = DateTime.now();
      return this;
    }

    /**
     * The asset's content, or null when it has no blob.
     */
    @Override
    public Content download() {
      if (bytes == null) {
        return null;
      }
      Content content = new Content(new BytesPayload(bytes, contentType));
      content.getAttributes().set(Content.CONTENT_LAST_MODIFIED, lastModified);
      content.getAttributes().set(Content.CONTENT_HASH_CODES_MAP, hashes);
      CacheInfo cacheInfo = cacheInfo();
      if (cacheInfo != null) {
        content.getAttributes().set(CacheInfo.class, cacheInfo);
      }
      return content;
    }

    @Override
    public FluentAsset markAsCached(final CacheInfo cacheInfo) {
      attributes.child("cache").set("last_verified", cacheInfo.getLastVerified());
      attributes.child("cache").set("cache_token", cacheInfo.getCacheToken());
      return this;
    }

    @Override
    public FluentAsset markAsCached(final Payload content) {
      if (content instanceof Content) {
        CacheInfo cacheInfo = ((Content) content).getAttributes().get(CacheInfo.class);
        if (cacheInfo != null) {
          markAsCached(cacheInfo);
        }
      }
      return this;
    }

    @Nullable
    private CacheInfo cacheInfo() {
      AttributesMap cache = attributes.child("cache");
      DateTime lastVerified = cache.get("last_verified", DateTime.class);
      return lastVerified == null ? null : new CacheInfo(lastVerified, cache.get("cache_token", String.class));
    }

    @Override
    public boolean delete() {
      boolean deleted = assets.remove(this);
      if (deleted && component != null && assets.stream().noneMatch(a -> Objects.equals(a.component, component))) {
        components.remove(component);
      }
      return deleted;
    }
  }

  /**
   * Every component, in the order they were created.
   */
  protected List<FluentComponent> browseComponents() {
    return new ArrayList<>(components);
  }
}

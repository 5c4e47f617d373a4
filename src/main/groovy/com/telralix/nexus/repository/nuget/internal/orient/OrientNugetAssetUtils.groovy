/*
 * Finds, creates and stores the assets of orient NuGet repositories by name, and turns a stored
 * asset and its blob into content.
 */
package com.telralix.nexus.repository.nuget.internal.orient

import com.fasterxml.jackson.databind.ObjectMapper
import groovy.transform.CompileStatic

import javax.annotation.Nullable

import org.sonatype.nexus.blobstore.api.Blob
import org.sonatype.nexus.repository.Repository
import org.sonatype.nexus.repository.storage.Asset
import org.sonatype.nexus.repository.storage.Component
import org.sonatype.nexus.repository.storage.StorageFacet
import org.sonatype.nexus.repository.storage.StorageTx
import org.sonatype.nexus.repository.storage.TempBlob
import org.sonatype.nexus.repository.transaction.TransactionalStoreBlob
import org.sonatype.nexus.repository.view.Content
import org.sonatype.nexus.repository.view.Payload
import org.sonatype.nexus.repository.view.payloads.BlobPayload
import org.sonatype.nexus.transaction.UnitOfWork

import static com.telralix.nexus.repository.nuget.odata.NugetPackageUtils.HASH_ALGORITHMS

/**
 * Stateless static helpers. The find and create methods work inside a StorageTx the caller already
 * holds, while storePayload obtains its own transaction from the repository's storage facet.
 */
@CompileStatic
class OrientNugetAssetUtils
{
  private OrientNugetAssetUtils() {
  }

  @Nullable
  static Asset findAssetWithName(final StorageTx tx, final String name, final Repository repository) {
    // Looks the 'name' property up across the repository's whole bucket and returns null when no
    // asset has that name.
    return tx.findAssetWithProperty('name', name, tx.findBucket(repository))
  }

  @Nullable
  static Asset findAssetWithName(final StorageTx tx, final String name, final Component component) {
    // The search is limited to the given component, so an asset of the same name under another
    // component is not found.
    return tx.findAssetWithProperty('name', name, component)
  }

  static Asset createAssetWithName(final StorageTx tx, final String name, final Repository repository,
                                   final Component component)
  {
    // The asset is created in the repository's bucket under the component and named, but it is not
    // saved here. The caller has to save it, as updateAsset does.
    return tx.createAsset(tx.findBucket(repository), component).name(name)
  }

  static Asset findOrCreateAssetWithName(final StorageTx tx, final String name, final Repository repository) {
    Asset asset = findAssetWithName(tx, name, repository)
    // If no asset has that name, a new one is made with no component, typed by the repository's
    // format. It is still unsaved.
    return asset ?: tx.createAsset(tx.findBucket(repository), repository.format).name(name)
  }

  static <T> T readContent(final ObjectMapper objectMapper, final InputStream inputStream, final Class<T> type) {
    // withCloseable closes the stream after reading, even when readValue throws.
    return inputStream.withCloseable { objectMapper.readValue(inputStream, type) }
  }

  static Content toContent(final Asset asset, final Blob blob) {
    // The payload takes its content type from the one stored on the asset.
    return toContent(asset, new BlobPayload(blob, asset.contentType()))
  }

  static Content toContent(final Asset asset, final Payload payload) {
    Content content = new Content(payload)
    // Copies the asset's stored attributes into the new content's attributes, including its
    // checksums for HASH_ALGORITHMS.
    Content.extractFromAsset(asset, HASH_ALGORITHMS, content.attributes)
    return content
  }

  /**
   * Attaches the temp blob to the asset, keeps the content's last-modified time on it and saves it.
   */
  static Asset updateAsset(final StorageTx tx, final String filename, final Asset asset, final TempBlob tempBlob,
                           final Payload payload)
  {
    // The payload's content type wins. The temp blob's detected type is used only when the payload
    // has none.
    tx.setBlob(asset, filename, tempBlob.get(), HASH_ALGORITHMS, null,
        payload.contentType ?: tempBlob.contentType, false)
    // Only a Content payload carries attributes whose last-modified time can be kept. Any other
    // payload passes null.
    Content.applyToAsset(asset, Content.maintainLastModified(asset,
        payload instanceof Content ? ((Content) payload).attributes : null))
    tx.saveAsset(asset)
    return asset
  }

  /**
   * Stores the content as the repository's asset of that name, in a unit of work of its own when
   * none is open.
   */
  static Content storeContent(final Repository repository, final Content content, final String name) {
    // Passing the Content on as a Payload still lets updateAsset see its attributes through the
    // instanceof check.
    return storePayload(repository, content, name)
  }

  static Content storePayload(final Repository repository, final Payload payload, final String name) {
    StorageFacet storageFacet = repository.facet(StorageFacet)
    // The payload is spooled and hashed into a temp blob before the transactional operation
    // starts.
    TempBlob tempBlob = storageFacet.createTempBlob(payload, HASH_ALGORITHMS)
    // The body runs with the storage facet's transaction supplier, and an IOException from it
    // propagates as the declared checked type.
    return TransactionalStoreBlob.operation.throwing(IOException).withDb(storageFacet.txSupplier()).call({
      StorageTx tx = UnitOfWork.currentTx()
      Asset asset = findOrCreateAssetWithName(tx, name, repository)
      updateAsset(tx, name, asset, tempBlob, payload)
      // The returned content is read back from the blob now referenced by the asset, so it
      // reflects what was just stored.
      return toContent(asset, tx.requireBlob(asset.requireBlobRef()))
    } as org.sonatype.nexus.transaction.Operations.Operation<Content, IOException>)
  }
}

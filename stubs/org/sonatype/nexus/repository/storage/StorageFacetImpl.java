// Stand-in for the host's API: the storage facet over the in-memory database.
package org.sonatype.nexus.repository.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.view.Payload;

@Named
public class StorageFacetImpl
    extends FacetSupport
    implements StorageFacet
{
  private final StorageDatabase database;

  @Inject
  public StorageFacetImpl(final StorageDatabase database) {
    this.database = database;
  }

  @Override
  public Supplier<StorageTx> txSupplier() {
    return () -> new StorageTx(database);
  }

  @Override
  public TempBlob createTempBlob(final InputStream inputStream, final Iterable<HashAlgorithm> hashAlgorithms)
      throws IOException
  {
    return createTempBlob(inputStream.readAllBytes(), hashAlgorithms, null);
  }

  @Override
  public TempBlob createTempBlob(final Payload payload, final Iterable<HashAlgorithm> hashAlgorithms)
      throws IOException
  {
    try (InputStream in = payload.openInputStream()) {
      return createTempBlob(in.readAllBytes(), hashAlgorithms, payload.getContentType());
    }
  }

  private TempBlob createTempBlob(final byte[] bytes, final Iterable<HashAlgorithm> hashAlgorithms,
                                  final String contentType)
  {
    // The temp blob has no reference and is kept only in memory, unlike the host's, which is
    // written to the blob store until it is closed.
    return new TempBlob(new org.sonatype.nexus.blobstore.api.Blob(null, bytes, Collections.emptyMap()),
        StorageTx.hash(bytes, hashAlgorithms), contentType);
  }
}

// Stand-in for the host's API: a repository's storage, with its transactions and temporary blobs.
package org.sonatype.nexus.repository.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Supplier;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.view.Payload;

@Facet.Exposed
public interface StorageFacet
    extends Facet
{
  Supplier<StorageTx> txSupplier();

  TempBlob createTempBlob(InputStream inputStream, Iterable<HashAlgorithm> hashAlgorithms) throws IOException;

  TempBlob createTempBlob(Payload payload, Iterable<HashAlgorithm> hashAlgorithms) throws IOException;
}

// Stand-in for the host's API: takes a file into the blob store in place (here, by reading it).
package org.sonatype.nexus.repository.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.common.hash.HashAlgorithm;

@Named
@Singleton
public class OrientHardLinkHelper
{
  public AssetBlob ingestHardLink(final StorageTx tx, final File file, final Map<HashAlgorithm, HashCode> hashes)
      throws IOException
  {
    return tx.createBlob(file.getName(), Files.readAllBytes(file.toPath()), hashes.keySet(), null);
  }
}

// Stand-in for the host's API: the checksums of a file.
package org.sonatype.nexus.common.hash;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.hash.HashCode;

@Named
@Singleton
public class HashAlgorithmHelper
{
  public Map<HashAlgorithm, HashCode> calculateChecksums(final File file, final List<HashAlgorithm> algorithms)
      throws IOException
  {
    byte[] bytes = Files.readAllBytes(file.toPath());
    Map<HashAlgorithm, HashCode> hashes = new HashMap<>();
    for (HashAlgorithm algorithm : algorithms) {
      hashes.put(algorithm, algorithm.function().hashBytes(bytes));
    }
    return hashes;
  }
}

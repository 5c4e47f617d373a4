// Stand-in for the host's API: takes a file into a repository's blob store in place (here, by reading it).
package org.sonatype.nexus.repository.content.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.Repository;

@Named
@Singleton
public class HardLinkHelper
{
  public Blob ingestHardLink(final Repository repository, final File file, final HashCode sha1) throws IOException {
    return new Blob(null, Files.readAllBytes(file.toPath()), Map.of("BlobStore.blob-name", file.getName()));
  }
}

// Stand-in for the host's API: the blob stores by name, each in memory, keeping blobs by id.
package org.sonatype.nexus.blobstore.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class BlobStoreManager
{
  private final Map<String, Map<String, Blob>> stores = new ConcurrentHashMap<>();

  /**
   * Stores the bytes in the named blob store and answers the new blob's id.
   */
  public String create(final String blobStoreName, final byte[] bytes, final Map<String, String> headers) {
    String id = UUID.randomUUID().toString();
    stores.computeIfAbsent(blobStoreName, name -> new ConcurrentHashMap<>()).put(id, new Blob(null, bytes, headers));
    return id;
  }

  public Blob get(final String blobStoreName, final String blobId) {
    return stores.getOrDefault(blobStoreName, Map.of()).get(blobId);
  }
}

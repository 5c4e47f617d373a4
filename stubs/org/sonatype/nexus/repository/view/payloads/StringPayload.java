// Stand-in for the host's API: a text body, sent as UTF-8.
package org.sonatype.nexus.repository.view.payloads;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

public class StringPayload
    extends BytesPayload
{
  public StringPayload(final String value, @Nullable final String contentType) {
    super(value.getBytes(StandardCharsets.UTF_8), contentType);
  }
}

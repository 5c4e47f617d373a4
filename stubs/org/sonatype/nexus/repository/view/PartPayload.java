// Stand-in for the host's API: one part of a multipart request body.
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

public interface PartPayload
    extends Payload
{
  @Nullable
  String getName();

  @Nullable
  String getFieldName();

  boolean isFormField();
}

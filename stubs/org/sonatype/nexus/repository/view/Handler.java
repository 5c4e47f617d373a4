// Stand-in for the host's API: one link of a route's handler chain.
package org.sonatype.nexus.repository.view;

import javax.annotation.Nonnull;

public interface Handler
{
  @Nonnull
  Response handle(@Nonnull Context context) throws Exception;
}

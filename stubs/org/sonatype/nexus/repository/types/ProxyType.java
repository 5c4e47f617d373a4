// Stand-in for the host's API: the proxy repository type.
package org.sonatype.nexus.repository.types;

import org.sonatype.nexus.repository.Type;

public class ProxyType
    extends Type
{
  public static final String NAME = "proxy";

  public ProxyType() {
    super(NAME);
  }
}

// Stand-in for the host's API: which cleanup criteria a format offers, by criterion name.
package org.sonatype.nexus.cleanup.config;

import java.util.Map;

public interface CleanupPolicyConfiguration
{
  Map<String, Boolean> getConfiguration();
}

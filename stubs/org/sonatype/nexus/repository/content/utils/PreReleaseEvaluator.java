// Stand-in for the host's API: tells, for cleanup, a format's prerelease components from release ones.
package org.sonatype.nexus.repository.content.utils;

import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;

public interface PreReleaseEvaluator
{
  boolean isPreRelease(Component component, Iterable<Asset> assets);
}

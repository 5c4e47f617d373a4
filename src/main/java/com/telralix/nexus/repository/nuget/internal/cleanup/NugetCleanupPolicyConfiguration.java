/*
 * Tells the cleanup policy feature which criteria NuGet repositories support. Last blob update,
 * last download and regex matching are enabled, and the prerelease criterion is turned off.
 */
package com.telralix.nexus.repository.nuget.internal.cleanup;

import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Map;

import org.sonatype.nexus.cleanup.config.CleanupPolicyConfiguration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Component
@Qualifier("nuget")
public class NugetCleanupPolicyConfiguration
    implements CleanupPolicyConfiguration
{
  @Override
  public Map<String, Boolean> getConfiguration() {
    // An immutable map, so callers cannot alter the set of criteria that are offered.
    return ImmutableMap.of(
        "lastBlobUpdated", true,
        "lastDownloaded", true,
        "isPrerelease", false,
        "regex", true);
  }
}

/*
 * Judges a component to be a pre-release when any of its assets has the nuget attribute
 * is_prerelease set to true. The component argument itself is never read; only the assets decide.
 */
package com.telralix.nexus.repository.nuget.datastore.internal.v2;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Objects;
import java.util.stream.StreamSupport;

import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.RepositoryContent;
import org.sonatype.nexus.repository.content.utils.PreReleaseEvaluator;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier("nuget")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetPreReleaseEvaluator
    implements PreReleaseEvaluator
{

  @Override
  public boolean isPreRelease(
      final org.sonatype.nexus.repository.content.Component component,
      final Iterable<Asset> assets)
  {
    // A missing is_prerelease defaults to false. The stream stops at the first true, and an empty
    // asset list gives false.
    return StreamSupport.stream(assets.spliterator(), false)
        .map(RepositoryContent::attributes)
        .map(attributes -> attributes.child("nuget"))
        .map(nugetAttributes -> nugetAttributes.get("is_prerelease", Boolean.class, false))
        .filter(Objects::nonNull)
        .anyMatch(is_prerelease -> is_prerelease.equals(true));
  }
}

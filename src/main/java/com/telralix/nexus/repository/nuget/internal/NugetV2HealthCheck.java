/*
 * Health check that walks every repository known to the repository manager and reports unhealthy
 * when any NuGet repository is configured as NuGet version 2. A repository counts when its format
 * is "nuget" and the "nugetVersion" value in its "nugetProxy" attributes equals the name of
 * NugetVersion.V2. The names of the matching repositories go into the failure message; with no
 * matches the check is healthy.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.codahale.metrics.health.HealthCheck;
import com.google.common.collect.Streams;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.NugetVersion;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier("NuGet V2 repositories")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetV2HealthCheck
    extends HealthCheck
{
  private final RepositoryManager repositoryManager;

  /**
   * The %s placeholder receives the matching repository names joined with ", ".
   */
  public static final String NUGET_V2_REPOS_PRESENT_ERROR =
      "Migrate the following NuGet version 2 repositories to NuGet version 3: %s";

  public static final String NUGET_V2_HEALTHY_MESSAGE =
      "No NuGet version 2 repositories found.";

  @Autowired
  public NugetV2HealthCheck(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  @Override
  protected Result check() {
    // Repositories whose nugetVersion is missing or has any other value are dropped by the equals
    // test, which is called on the constant so a null value is just a non-match.
    List<String> nugetV2RepositoriesNames = Streams.stream(repositoryManager.browse())
        .filter(r -> "nuget".equals(r.getFormat().getValue()))
        .filter(r -> NugetVersion.V2.name().equals(r.getConfiguration().attributes("nugetProxy")
            .get("nugetVersion", String.class)))
        .map(Repository::getName)
        .collect(Collectors.toList());

    // For example, two V2 repositories named "a" and "b" give "Migrate the following NuGet version
    // 2 repositories to NuGet version 3: a, b".
    return nugetV2RepositoriesNames.isEmpty() ? Result.healthy(NUGET_V2_HEALTHY_MESSAGE)
        : Result.unhealthy(String.format(NUGET_V2_REPOS_PRESENT_ERROR, StringUtils.join(nugetV2RepositoriesNames, ", ")));
  }
}

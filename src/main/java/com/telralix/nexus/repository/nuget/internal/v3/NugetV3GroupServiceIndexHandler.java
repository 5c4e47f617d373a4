package com.telralix.nexus.repository.nuget.internal.v3;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Answers the group repository's own V3 service index, whose resources are at the group's URL.
 */
@Named
@Singleton
public class NugetV3GroupServiceIndexHandler
    extends NugetHostedIndexServiceHandler
{
  @Inject
  public NugetV3GroupServiceIndexHandler(final ObjectMapper objectMapper) {
    super(objectMapper);
  }
}

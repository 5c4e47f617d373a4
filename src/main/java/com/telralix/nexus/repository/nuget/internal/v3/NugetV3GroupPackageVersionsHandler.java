/*
 * Builds a group's versions list for one id from the versions lists of its members. The bodies
 * come from NugetGroupHandler.memberBodies. Each body's "versions" array goes into one sorted set,
 * which is answered as {"versions": [...]} JSON. When no member gives a body, the answer is 404.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.repository.nuget.internal.NugetGroupHandler;

import org.sonatype.nexus.common.app.VersionComparator;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.ContentTypes;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

/**
 * The versions list of an id through the group: the versions of every member that has the id, each once,
 * in version order; 404 when no member has it.
 */
@Named
@Singleton
public class NugetV3GroupPackageVersionsHandler
    implements Handler
{
  private final ObjectMapper objectMapper;

  @Inject
  public NugetV3GroupPackageVersionsHandler(final ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // An empty list means no member answered for the id, which becomes the 404 below.
    List<String> bodies = NugetGroupHandler.memberBodies(context, context.getRequest());
    if (bodies.isEmpty()) {
      return HttpResponses.notFound();
    }
    // The comparator both orders and de-duplicates: ["1.0.0","2.0.0"] and ["1.0.0","1.5.0"] give
    // ["1.0.0","1.5.0","2.0.0"].
    Set<String> versions = new TreeSet<>(VersionComparator.INSTANCE);
    for (String body : bodies) {
      // A body without "versions" adds nothing; each entry is added by its text value.
      objectMapper.readTree(body).path("versions").forEach(version -> versions.add(version.asText()));
    }
    return HttpResponses.ok(new StringPayload(
        objectMapper.writeValueAsString(ImmutableMap.of("versions", versions)), ContentTypes.APPLICATION_JSON));
  }
}

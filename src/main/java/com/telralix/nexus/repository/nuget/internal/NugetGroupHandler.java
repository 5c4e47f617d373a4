package com.telralix.nexus.repository.nuget.internal;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.ViewFacet;

/**
 * Asks the group's members in order, through their views, and answers with the first that has the item;
 * 404 when none has it.
 */
@Named
@Singleton
public class NugetGroupHandler
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    for (Response response : memberResponses(context, context.getRequest()).values()) {
      if (response.getStatus().isSuccessful()) {
        return response;
      }
    }
    return HttpResponses.notFound();
  }

  /**
   * The answers of the members (those the version handler kept, else all) to the request, by member.
   */
  public static Map<Repository, Response> memberResponses(final Context context, final Request request) throws Exception {
    @SuppressWarnings("unchecked")
    List<Repository> members = (List<Repository>) context.getAttributes().get(NugetGroupVersionHandler.MEMBERS);
    if (members == null) {
      members = context.getRepository().facet(GroupFacet.class).leafMembers();
    }
    Map<Repository, Response> responses = new LinkedHashMap<>();
    for (Repository member : members) {
      responses.put(member, member.facet(ViewFacet.class).dispatch(request));
    }
    return responses;
  }

  /**
   * The bodies of the members that answered the request, each member's URL in them made the group's.
   */
  public static List<String> memberBodies(final Context context, final Request request) throws Exception {
    List<String> bodies = new ArrayList<>();
    for (Map.Entry<Repository, Response> answer : memberResponses(context, request).entrySet()) {
      Response response = answer.getValue();
      if (response.getStatus().isSuccessful() && response.getPayload() != null) {
        try (InputStream in = response.getPayload().openInputStream()) {
          bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8)
              .replace(answer.getKey().getUrl(), context.getRepository().getUrl()));
        }
      }
    }
    return bodies;
  }
}

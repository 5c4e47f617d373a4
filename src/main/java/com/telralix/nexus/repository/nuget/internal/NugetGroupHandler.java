package com.telralix.nexus.repository.nuget.internal;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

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
    for (Repository member : members(context)) {
      Response response = member.facet(ViewFacet.class).dispatch(context.getRequest());
      if (response.getStatus().isSuccessful()) {
        return response;
      }
    }
    return HttpResponses.notFound();
  }

  /**
   * The members the version handler kept, else all the group's leaf members.
   */
  private static List<Repository> members(final Context context) {
    @SuppressWarnings("unchecked")
    List<Repository> members = (List<Repository>) context.getAttributes().get(NugetGroupVersionHandler.MEMBERS);
    return members != null ? members : context.getRepository().facet(GroupFacet.class).leafMembers();
  }

  /**
   * The bodies of the members (those the version handler kept, else all) that answered the request, each member's URL in them made the group's.
   */
  public static List<String> memberBodies(final Context context, final Request request) throws Exception {
    return memberBodies(context, member -> request);
  }

  /**
   * As above, each member asked with its own request.
   */
  public static List<String> memberBodies(final Context context, final Function<Repository, Request> requests)
      throws Exception
  {
    List<String> bodies = new ArrayList<>();
    for (Repository member : members(context)) {
      Response response = member.facet(ViewFacet.class).dispatch(requests.apply(member));
      if (response.getStatus().isSuccessful() && response.getPayload() != null) {
        try (InputStream in = response.getPayload().openInputStream()) {
          bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8)
              .replace(member.getUrl(), context.getRepository().getUrl()));
        }
      }
    }
    return bodies;
  }
}

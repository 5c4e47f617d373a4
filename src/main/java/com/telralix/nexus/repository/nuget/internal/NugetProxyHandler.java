/*
 * Hands each request to the repository's ProxyFacet and turns its answer into an HTTP response,
 * adding no handling of its own.
 */
package com.telralix.nexus.repository.nuget.internal;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;

/**
 * Answers with what the repository's proxy facet has or fetches; 404 when neither it nor the remote has it.
 */
@Named
@Singleton
public class NugetProxyHandler
    extends ComponentSupport
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Content content = context.getRepository().facet(ProxyFacet.class).get(context);
    // A null content becomes 404 and anything else goes back as 200 with the content as payload;
    // exceptions thrown by the facet are not caught here.
    return content == null ? HttpResponses.notFound() : HttpResponses.ok(content);
  }
}

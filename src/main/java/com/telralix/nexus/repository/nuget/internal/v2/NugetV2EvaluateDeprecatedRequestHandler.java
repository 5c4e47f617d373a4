/*
 * Logs one warning per repository name the first time a V2 request reaches it, then always
 * proceeds; the request and response pass through unchanged.
 */
package com.telralix.nexus.repository.nuget.internal.v2;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;

/**
 * Notes, once per repository, that it is asked through the deprecated V2 API, and hands the request on.
 */
@Named
@Singleton
public class NugetV2EvaluateDeprecatedRequestHandler
    extends ComponentSupport
    implements Handler
{
  /**
   * Shared by all requests and repositories, because the handler is a singleton; names are only
   * ever added, so each one is warned about once for the life of this instance.
   */
  private final Set<String> warned = ConcurrentHashMap.newKeySet();

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // add is atomic on this concurrent set and returns true only for the first caller with a given
    // name, so simultaneous first requests still log once.
    if (warned.add(context.getRepository().getName())) {
      log.warn("Repository {} is used through the NuGet V2 API, which is deprecated", context.getRepository().getName());
    }
    return context.proceed();
  }
}

/*
 * Stores in the request context the group's leaf members that serve one NuGet protocol version,
 * then proceeds. NugetGroupHandler reads that list under MEMBERS and falls back to every leaf
 * member when none was stored, so this handler has to sit earlier on the route. The nested
 * subclasses fix the version to V2 or V3.
 */
package com.telralix.nexus.repository.nuget.internal;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.nexus.repository.nuget.NugetVersion;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;

/**
 * Keeps, for the rest of a group's route, the members that serve the route's NuGet protocol version.
 */
public abstract class NugetGroupVersionHandler
    implements Handler
{
  /**
   * The context attribute under which the members are kept.
   */
  public static final String MEMBERS = NugetGroupVersionHandler.class.getName() + ".members";

  private final NugetVersion version;

  protected NugetGroupVersionHandler(final NugetVersion version) {
    this.version = version;
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // Replaces any list set earlier; e.g. for V3 a hosted member and a proxy naming no
    // nugetVersion are kept, while a proxy set to V2 is dropped.
    context.getAttributes().set(MEMBERS,
        context.getRepository().facet(NugetGroupVersionCheckFacetImpl.class).members(version));
    return context.proceed();
  }

  @Named
  @Singleton
  public static class NugetGroupVersionV2Handler
      extends NugetGroupVersionHandler
  {
    public NugetGroupVersionV2Handler() {
      super(NugetVersion.V2);
    }
  }

  @Named
  @Singleton
  public static class NugetGroupVersionV3Handler
      extends NugetGroupVersionHandler
  {
    public NugetGroupVersionV3Handler() {
      super(NugetVersion.V3);
    }
  }
}

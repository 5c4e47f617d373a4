/*
 * Builds lambda handlers that store a fixed value in the context attributes, keyed by its class,
 * and then proceed, so that handlers later on the route can read the asset kind or service type by
 * that class.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.NugetServiceType;

import org.sonatype.nexus.repository.view.Handler;

/**
 * Handlers that mark the request's context before the route's own handlers run.
 */
public final class NugetSimpleHandlers
{
  private NugetSimpleHandlers() {
  }

  public static Handler assetKindHandler(final AssetKind assetKind) {
    return context -> {
      context.getAttributes().set(AssetKind.class, assetKind);
      return context.proceed();
    };
  }

  public static Handler serviceTypeHandler(final NugetServiceType serviceType) {
    return context -> {
      context.getAttributes().set(NugetServiceType.class, serviceType);
      return context.proceed();
    };
  }
}

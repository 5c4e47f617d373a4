/*
 * Sends a group's registration request to the index, page or leaf facet, chosen by the AssetKind
 * attribute the route set. The facet's JSON body is answered with 200, and an empty result with
 * 404.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.nexus.repository.nuget.v3.AssetKind;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.ContentTypes;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

/**
 * A registration index, page or leaf through the group, by the asset kind the route marked.
 */
@Named
@Singleton
public class NugetV3GroupRegistrationHandler
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Repository group = context.getRepository();
    // require throws when the route set no AssetKind, so this handler serves only routes that mark
    // one.
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    Optional<String> body;
    switch (assetKind) {
      case REGISTRATION_INDEX:
        body = group.facet(NugetV3GroupRegistrationIndexFacet.class).get(context);
        break;
      case REGISTRATION_PAGE:
        body = group.facet(NugetV3GroupRegistrationPageFacet.class).get(context);
        break;
      case REGISTRATION_LEAF:
        body = group.facet(NugetV3GroupRegistrationLeafFacet.class).get(context);
        break;
      default:
        // Only the three registration kinds are served here; any other kind fails the request
        // rather than answering.
        throw new IllegalStateException("Unexpected asset kind " + assetKind);
    }
    // An empty Optional means no member had the resource and becomes 404.
    return body.map(json -> HttpResponses.ok(new StringPayload(json, ContentTypes.APPLICATION_JSON)))
        .orElseGet(HttpResponses::notFound);
  }
}

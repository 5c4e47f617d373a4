package com.telralix.nexus.repository.nuget.internal.orient;

import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.nexus.repository.nuget.internal.AbstractNugetHandler;
import com.telralix.nexus.repository.nuget.odata.ODataUtils;
import com.telralix.nexus.repository.nuget.v2.orient.OrientNugetGalleryFacet;

import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.ContentTypes;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher.State;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

import static com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2FeedHandler.FEED_COUNT_PATTERN;
import static com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2FeedHandler.FEED_PATTERN;
import static com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2FeedHandler.PACKAGE_ENTRY_PATTERN;
import static com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2FeedHandler.PACKAGE_VERSIONS_PATTERN;

/**
 * The V2 feed routes of the Orient-style repositories (the route patterns of NugetV2FeedHandler): the feed
 * operations and their $count, the package entry and the package versions, answered by the repository's
 * gallery facet.
 */
@Named
@Singleton
public class OrientNugetFeedHandler
    extends AbstractNugetHandler
{
  @Override
  protected Response doHandle(final Context context) throws Exception {
    State state = context.getAttributes().require(State.class);
    Map<String, String> tokens = state.getTokens();
    Map<String, String> query = ODataUtils.asMap(context.getRequest().getParameters());
    OrientNugetGalleryFacet gallery = context.getRepository().facet(OrientNugetGalleryFacet.class);
    switch (state.pattern()) {
      case PACKAGE_ENTRY_PATTERN:
        String entry = gallery.entry(getRepositoryBase(context), tokens.get("id"), tokens.get("version"));
        return entry == null ? HttpResponses.notFound() : xmlPayload(HttpStatus.OK, entry);
      case FEED_PATTERN:
        return xmlPayload(HttpStatus.OK, gallery.feed(getRepositoryBase(context), tokens.get("operation"), query));
      case FEED_COUNT_PATTERN:
        return HttpResponses.ok(new StringPayload(Integer.toString(gallery.count(tokens.get("operation"), query)),
            ContentTypes.TEXT_PLAIN));
      case PACKAGE_VERSIONS_PATTERN:
        return HttpResponses.ok(new StringPayload(gallery.packageVersions(tokens.get("id"), query),
            ContentTypes.APPLICATION_JSON));
      default:
        throw new IllegalStateException("Unexpected path pattern passed to " + getClass().getSimpleName());
    }
  }
}

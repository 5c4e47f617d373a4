/*
 * Dispatches the four V2 feed patterns to the OrientNugetGalleryFacet of the repository that
 * received the request. The token matcher's state tells which pattern matched and carries the path
 * tokens id, version and operation. The request parameters become an OData query map for the feed,
 * count and versions calls. Entry and feed answer XML built against the repository's base URL,
 * count answers plain text, and versions answers JSON.
 */
package com.telralix.nexus.repository.nuget.internal.orient

import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2FeedHandler
import com.telralix.nexus.repository.nuget.internal.AbstractNugetHandler
import com.telralix.nexus.repository.nuget.odata.ODataUtils
import com.telralix.nexus.repository.nuget.v2.orient.OrientNugetGalleryFacet

import javax.inject.Named
import javax.inject.Singleton

import org.sonatype.nexus.repository.http.HttpResponses
import org.sonatype.nexus.repository.http.HttpStatus
import org.sonatype.nexus.repository.view.ContentTypes
import org.sonatype.nexus.repository.view.Context
import org.sonatype.nexus.repository.view.Response
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher.State
import org.sonatype.nexus.repository.view.payloads.StringPayload

/**
 * The V2 feed routes of the Orient-style repositories: the feed operations and their $count, the package entry
 * and the package versions, answered by the repository's gallery facet.
 */
@Named
@Singleton
class OrientNugetFeedHandler
    extends AbstractNugetHandler
{
  // These reuse NugetV2FeedHandler's strings, the same ones OrientNugetRecipeSupport builds its
  // token matchers from, so the switch cases line up with the matched pattern.
  public static final String FEED_PATTERN = NugetV2FeedHandler.FEED_PATTERN

  public static final String FEED_COUNT_PATTERN = NugetV2FeedHandler.FEED_COUNT_PATTERN

  public static final String PACKAGE_ENTRY_PATTERN = NugetV2FeedHandler.PACKAGE_ENTRY_PATTERN

  public static final String PACKAGE_VERSIONS_PATTERN = NugetV2FeedHandler.PACKAGE_VERSIONS_PATTERN

  @Override
  protected Response doHandle(final Context context) throws Exception {
    // require throws when the router left no token state, which happens if this handler is reached
    // through a route without a TokenMatcher.
    State state = context.attributes.require(State)
    Map<String, String> tokens = state.tokens
    Map<String, String> query = ODataUtils.asMap(context.request.parameters)
    OrientNugetGalleryFacet gallery = context.repository.facet(OrientNugetGalleryFacet)
    switch (state.pattern()) {
      case PACKAGE_ENTRY_PATTERN:
        String entry = gallery.entry(getRepositoryBase(context), tokens.id, tokens.version)
        // A null entry means no such id and version, and the answer is 404 rather than an empty
        // XML document.
        return entry == null ? HttpResponses.notFound() : xmlPayload(HttpStatus.OK, entry)
      case FEED_PATTERN:
        return xmlPayload(HttpStatus.OK, gallery.feed(getRepositoryBase(context), tokens.operation, query))
      case FEED_COUNT_PATTERN:
        // The count is sent as a bare decimal string. For example, two matching versions give the
        // body "2".
        return HttpResponses.ok(new StringPayload(Integer.toString(gallery.count(tokens.operation, query)),
            ContentTypes.TEXT_PLAIN))
      case PACKAGE_VERSIONS_PATTERN:
        return HttpResponses.ok(new StringPayload(gallery.packageVersions(tokens.id, query),
            ContentTypes.APPLICATION_JSON))
      default:
        throw new IllegalStateException("Unexpected path pattern passed to ${getClass().simpleName}")
    }
  }
}

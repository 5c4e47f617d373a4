/*
 * Serves the two fixed NuGet V2 OData documents as XML with status 200: the service root, built
 * from the repository base, and the metadata document.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.repository.nuget.odata.ODataFeedUtils;

import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;

public class NugetV2StaticFeedHandler
    extends AbstractNugetHandler
{
  @Override
  protected Response doHandle(final Context context) throws Exception {
    switch (context.getRequest().getPath()) {
      case "/":
        return xmlPayload(HttpStatus.OK, ODataFeedUtils.root(getRepositoryBase(context)));

      case "/$metadata":
        return xmlPayload(HttpStatus.OK, ODataFeedUtils.metadata());

      // Only these two exact paths are answered here, so any other path reaching this handler
      // throws.
      default:
        throw new IllegalStateException();
    }
  }
}

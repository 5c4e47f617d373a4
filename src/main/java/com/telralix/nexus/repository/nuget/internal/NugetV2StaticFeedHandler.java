package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.repository.nuget.odata.ODataFeedUtils;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;

public class NugetV2StaticFeedHandler
    extends AbstractNugetHandler
{
  @Override
  protected Response doHandle(final Context context) throws Exception {
    // Only the root and $metadata paths are served; any other path that reaches this handler
    // throws.
    switch (context.getRequest().getPath()) {
      case "/":
        return xmlPayload(200, ODataFeedUtils.root(getRepositoryBase(context)));

      case "/$metadata":
        return xmlPayload(200, ODataFeedUtils.metadata());

      default:
        throw new IllegalStateException();
    }
  }
}

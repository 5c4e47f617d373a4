// Stand-in for the host's API: the plain HTTP client facet the recipes attach; fetching is the JDK's.
package org.sonatype.nexus.repository.httpclient;

import javax.inject.Named;

import org.sonatype.nexus.repository.FacetSupport;

@Named
public class HttpClientFacetImpl
    extends FacetSupport
    implements HttpClientFacet
{
}

// Stand-in for the host's API: the facet that holds a repository's outgoing HTTP client settings.
package org.sonatype.nexus.repository.httpclient;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface HttpClientFacet
    extends Facet
{
}

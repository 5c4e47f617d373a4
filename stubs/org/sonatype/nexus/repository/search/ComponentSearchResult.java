// Stand-in for the host's API: a component the host's search found (no member of it is called here).
package org.sonatype.nexus.repository.search;

public class ComponentSearchResult
{
}

// Stand-in for the host's API: the search table's data access; the stand-in keeps no tables.
package org.sonatype.nexus.repository.content.search;

public interface SearchDAO
{
}

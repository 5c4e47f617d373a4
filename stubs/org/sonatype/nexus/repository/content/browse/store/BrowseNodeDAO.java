// Stand-in for the host's API: data access of a format's browse nodes; the in-memory stand-in keeps no tables, so it has no members.
package org.sonatype.nexus.repository.content.browse.store;

public interface BrowseNodeDAO
{
}

// Stand-in for the host's API: module registering a format's browse nodes with the host; the in-memory stand-in keeps no tables, so it has no members.
package org.sonatype.nexus.repository.content.browse.store;

public abstract class FormatBrowseModule<T extends BrowseNodeDAO>
{
}

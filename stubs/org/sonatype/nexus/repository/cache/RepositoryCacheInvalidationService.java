// Stand-in for the host's API: the service that invalidates a repository's caches; the plug-in only holds it.
package org.sonatype.nexus.repository.cache;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class RepositoryCacheInvalidationService
{
}

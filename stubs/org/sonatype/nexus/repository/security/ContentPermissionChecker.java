// Stand-in for the host's API: the host's sign-in and permissions are not rebuilt; every action is permitted.
package org.sonatype.nexus.repository.security;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.selector.VariableSource;

@Named
@Singleton
public class ContentPermissionChecker
{
  public boolean isPermitted(final String repositoryName, final String format, final String action,
                             final VariableSource variableSource)
  {
    return true;
  }
}

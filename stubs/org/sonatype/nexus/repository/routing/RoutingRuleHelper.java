// Stand-in for the host's API: routing rules are not rebuilt; every path is allowed (nothing calls it here).
package org.sonatype.nexus.repository.routing;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class RoutingRuleHelper
{
}

// Stand-in for the host's API: the version from which a recipe is offered.
package org.sonatype.nexus.common.upgrade;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AvailabilityVersion
{
  String from();
}

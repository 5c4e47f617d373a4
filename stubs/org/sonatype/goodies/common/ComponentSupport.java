// Stand-in for the host's API: base class that gives a component its logger.
package org.sonatype.goodies.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentSupport
{
  protected final Logger log = LoggerFactory.getLogger(getClass());
}

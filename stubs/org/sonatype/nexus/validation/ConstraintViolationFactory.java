// Stand-in for the host's API: builds the violations a configuration check reports; the stand-in checks no
// configuration, so it has no members.
package org.sonatype.nexus.validation;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class ConstraintViolationFactory
{
}

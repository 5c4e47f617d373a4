// Stand-in for the host's API: marks a method that runs in the current unit of work's transaction.
package org.sonatype.nexus.transaction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Transactional
{
  Operations<RuntimeException> operation = new Operations<>();
}

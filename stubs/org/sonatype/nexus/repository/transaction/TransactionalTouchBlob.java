// Stand-in for the host's API: marks a method that runs in the current unit of work's transaction.
package org.sonatype.nexus.repository.transaction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.sonatype.nexus.transaction.Operations;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TransactionalTouchBlob
{
  Operations<RuntimeException> operation = new Operations<>();
}

// Stand-in for the host's API: a part attached to a repository, with its lifecycle.
package org.sonatype.nexus.repository;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.sonatype.nexus.repository.config.Configuration;

public interface Facet
{
  void attach(Repository repository) throws Exception;

  void init(Configuration configuration) throws Exception;

  void start() throws Exception;

  void stop() throws Exception;

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface Exposed
  {
  }
}

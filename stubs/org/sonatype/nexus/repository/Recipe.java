// Stand-in for the host's API: what the host calls to set up a repository of a recipe.
package org.sonatype.nexus.repository;

public interface Recipe
{
  Format getFormat();

  Type getType();

  void apply(Repository repository) throws Exception;
}

// Stand-in for the host's API: base of recipes, holding their type and format.
package org.sonatype.nexus.repository;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class RecipeSupport
    extends ComponentSupport
    implements Recipe
{
  private final Type type;

  private final Format format;

  protected RecipeSupport(final Type type, final Format format) {
    this.type = type;
    this.format = format;
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public Format getFormat() {
    return format;
  }
}

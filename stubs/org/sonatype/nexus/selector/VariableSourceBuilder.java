// Stand-in for the host's API: collects the variables of a content selector's evaluation.
package org.sonatype.nexus.selector;

public class VariableSourceBuilder
{
  private final VariableSource source = new VariableSource();

  public VariableSourceBuilder set(final String name, final Object value) {
    source.set(name, value);
    return this;
  }

  public VariableSource build() {
    return source;
  }
}

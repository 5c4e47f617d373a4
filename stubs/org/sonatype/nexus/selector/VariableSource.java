// Stand-in for the host's API: the variables a content selector or permission is evaluated against.
package org.sonatype.nexus.selector;

import java.util.LinkedHashMap;
import java.util.Map;

public class VariableSource
{
  private final Map<String, Object> variables = new LinkedHashMap<>();

  public VariableSource set(final String name, final Object value) {
    variables.put(name, value);
    return this;
  }

  public Object get(final String name) {
    return variables.get(name);
  }
}

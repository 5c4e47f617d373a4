// Stand-in for the host's API: makes the variables of a path and its coordinates.
package org.sonatype.nexus.repository.security;

import java.util.Map;

import org.sonatype.nexus.selector.VariableSource;

public interface VariableResolverAdapter
{
  VariableSource fromCoordinates(String format, String path, Map<String, String> coordinates);
}

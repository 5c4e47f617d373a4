// Stand-in for the host's API: the variables are the format, the path and each coordinate.
package org.sonatype.nexus.repository.security;

import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.springframework.beans.factory.annotation.Qualifier;

import org.sonatype.nexus.selector.VariableSource;

@Named("simple")
@Qualifier("simple")
@Singleton
public class SimpleVariableResolverAdapter
    implements VariableResolverAdapter
{
  @Override
  public VariableSource fromCoordinates(final String format, final String path, final Map<String, String> coordinates) {
    VariableSource source = new VariableSource().set("format", format).set("path", path);
    coordinates.forEach((name, value) -> source.set("coordinate." + name, value));
    return source;
  }
}

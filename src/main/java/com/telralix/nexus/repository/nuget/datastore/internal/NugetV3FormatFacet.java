/*
 * Format facet that labels a NuGet repository's sub-format as "v3"; prototype scope gives each
 * repository its own instance.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import org.sonatype.nexus.repository.FormatFacetSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
public class NugetV3FormatFacet
    extends FormatFacetSupport
{
  @Override
  public String getSubFormat() {
    return "v3";
  }
}

/*
 * Reports sub-format v3 for a hosted repository only after markSubFormat has been called, and null
 * before that.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import javax.inject.Named;

import org.sonatype.nexus.repository.FormatFacetSupport;

@Named
public class NugetHostedFormatFacet
    extends FormatFacetSupport
{
  private boolean markedAsV3 = false;

  @Override
  public String getSubFormat() {
    return markedAsV3 ? "v3" : null;
  }

  public void markSubFormat() {
    this.markedAsV3 = true;
  }
}

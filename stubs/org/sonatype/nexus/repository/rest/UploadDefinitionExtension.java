// Stand-in for the host's API: a field that another plug-in adds to every upload definition.
package org.sonatype.nexus.repository.rest;

public interface UploadDefinitionExtension
{
  /**
   * The name of the component field it adds.
   */
  String contribute();
}

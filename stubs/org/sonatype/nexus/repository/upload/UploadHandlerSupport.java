// Stand-in for the host's API: base of a format's upload handler, as the host's upload and import call it.
package org.sonatype.nexus.repository.upload;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.rest.UploadDefinitionExtension;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.repository.view.Content;

public abstract class UploadHandlerSupport
    extends ComponentSupport
{
  private final Set<UploadDefinitionExtension> uploadDefinitionExtensions;

  protected UploadHandlerSupport(final Set<UploadDefinitionExtension> uploadDefinitionExtensions) {
    this.uploadDefinitionExtensions = uploadDefinitionExtensions == null ? Set.of() : uploadDefinitionExtensions;
  }

  public abstract UploadDefinition getDefinition();

  public abstract UploadResponse handle(Repository repository, ComponentUpload upload) throws IOException;

  public abstract Content handle(Repository repository, File content, String path) throws IOException;

  public abstract Content handle(ImportFileConfiguration fileConfiguration) throws IOException;

  public abstract VariableResolverAdapter getVariableResolverAdapter();

  public abstract ContentPermissionChecker contentPermissionChecker();

  public boolean supportsExportImport() {
    return false;
  }

  /**
   * A definition of one file (the "asset" field), and the component fields the extensions add.
   */
  protected UploadDefinition getDefinition(final String format, final boolean multipleUpload) {
    List<String> componentFields = uploadDefinitionExtensions.stream()
        .map(UploadDefinitionExtension::contribute).collect(Collectors.toList());
    return new UploadDefinition(format, multipleUpload, componentFields, List.of("asset"));
  }

  /**
   * Throws when the current user may not add the component at the path.
   */
  protected void ensurePermitted(final String repositoryName, final String format, final String path,
                                 final Map<String, String> coordinates)
  {
    if (!contentPermissionChecker().isPermitted(repositoryName, format, "edit",
        getVariableResolverAdapter().fromCoordinates(format, path, coordinates))) {
      throw new SecurityException("Not permitted to upload to " + repositoryName + ": " + path);
    }
  }
}

// Stand-in for the host's API: base of facets; attach, init (validate, configure) and start.
package org.sonatype.nexus.repository;

import java.util.Optional;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.config.Configuration;

public abstract class FacetSupport
    extends ComponentSupport
    implements Facet
{
  private Repository repository;

  protected Repository getRepository() {
    return repository;
  }

  protected <T extends Facet> T facet(final Class<T> type) {
    return repository.facet(type);
  }

  protected <T extends Facet> Optional<T> optionalFacet(final Class<T> type) {
    return repository.optionalFacet(type);
  }

  @Override
  public void attach(final Repository repository) throws Exception {
    this.repository = repository;
    doAttach();
  }

  /**
   * Validate, init and configure run as one call here; the host validates in a separate step.
   */
  @Override
  public void init(final Configuration configuration) throws Exception {
    doValidate(configuration);
    doInit(configuration);
    doConfigure(configuration);
  }

  @Override
  public void start() throws Exception {
    doStart();
  }

  @Override
  public void stop() throws Exception {
    doStop();
  }

  protected void doAttach() throws Exception {
  }

  protected void doValidate(final Configuration configuration) throws Exception {
  }

  protected void doInit(final Configuration configuration) throws Exception {
  }

  protected void doConfigure(final Configuration configuration) throws Exception {
  }

  protected void doStart() throws Exception {
  }

  protected void doStop() throws Exception {
  }

  /**
   * Never called here, unlike in the host.
   */
  protected void doDelete() throws Exception {
  }
}

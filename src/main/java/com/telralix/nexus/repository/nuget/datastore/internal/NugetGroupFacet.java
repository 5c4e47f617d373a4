/*
 * Extends the standard group facet so that invalidating a NuGet group's caches also clears the
 * caches held by the repository's NugetV2CachingGalleryFacet, keeping the group's V2 gallery
 * results in line with its members.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.telralix.nexus.repository.nuget.v2.NugetV2CachingGalleryFacet;

import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.cache.RepositoryCacheInvalidationService;
import org.sonatype.nexus.repository.group.GroupFacetImpl;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.validation.ConstraintViolationFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so every group repository
 * that gets this facet holds its own copy with its own member state.
 */
@Component
@Scope("prototype")
public class NugetGroupFacet
    extends GroupFacetImpl
{
  @Autowired
  public NugetGroupFacet(final RepositoryManager repositoryManager,
                         final ConstraintViolationFactory constraintViolationFactory,
                         @Qualifier("group") final Type groupType,
                         final RepositoryCacheInvalidationService repositoryCacheInvalidationService) {
    super(repositoryManager, constraintViolationFactory, groupType, repositoryCacheInvalidationService);
  }

  /**
   * Invalidates the group caches and the caches of the NuGet V2 caching gallery facet.
   */
  @Override
  public void invalidateGroupCaches() {
    super.invalidateGroupCaches();
    // Runs after the base invalidation, and looks the gallery facet up on the same repository this
    // facet is attached to.
    facet(NugetV2CachingGalleryFacet.class).invalidateCaches();
  }
}

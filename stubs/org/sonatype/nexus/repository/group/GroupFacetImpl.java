// Stand-in for the host's API: the members are the configuration's group.memberNames, looked up by name.
package org.sonatype.nexus.repository.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.cache.RepositoryCacheInvalidationService;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.validation.ConstraintViolationFactory;

public class GroupFacetImpl
    extends FacetSupport
    implements GroupFacet
{
  @Inject
  private RepositoryManager repositoryManager;

  public GroupFacetImpl() {
  }

  /**
   * Only the repository manager is kept and the other three arguments are ignored, unlike the
   * host's group facet, which uses them to validate members and to invalidate caches.
   */
  public GroupFacetImpl(final RepositoryManager repositoryManager,
                        final ConstraintViolationFactory constraintViolationFactory,
                        final Type groupType,
                        final RepositoryCacheInvalidationService repositoryCacheInvalidationService)
  {
    this.repositoryManager = repositoryManager;
  }

  /**
   * The stand-in's group keeps no caches of its own.
   */
  @Override
  public void invalidateGroupCaches() {
  }

  @Override
  public List<Repository> members() {
    List<Repository> members = new ArrayList<>();
    Object names = getRepository().getConfiguration().attributes("group").get("memberNames");
    for (Object name : names instanceof Collection ? (Collection<?>) names : List.of()) {
      Repository member = repositoryManager.get(name.toString());
      if (member != null) {
        members.add(member);
      }
    }
    return members;
  }

  @Override
  public List<Repository> leafMembers() {
    List<Repository> leaves = new ArrayList<>();
    for (Repository member : members()) {
      leaves.addAll(member.optionalFacet(GroupFacet.class).map(GroupFacet::leafMembers).orElse(List.of(member)));
    }
    return leaves;
  }

  @Override
  public List<Repository> allMembers() {
    List<Repository> all = new ArrayList<>();
    for (Repository member : members()) {
      all.add(member);
      member.optionalFacet(GroupFacet.class).ifPresent(group -> all.addAll(group.allMembers()));
    }
    return all;
  }
}

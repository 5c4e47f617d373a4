/*
 * Derives a group repository's sub-format from its members instead of from its own settings.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Named;

import org.sonatype.nexus.repository.FormatFacet;
import org.sonatype.nexus.repository.FormatFacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.types.GroupType;

@Named
public class NugetGroupFormatFacet
    extends FormatFacetSupport
{
  @Override
  public String getSubFormat() {
    Repository repository = getRepository();
    Optional<GroupFacet> groupFacet = repository.optionalFacet(GroupFacet.class);
    if (groupFacet.isPresent()) {
      List<Repository> repositories = groupFacet.get().allMembers();
      // Members are scanned in allMembers order and members that are themselves groups are
      // skipped. The first non-null sub-format wins: for members [group, proxy reporting v3,
      // hosted], the result is v3.
      Optional<String> subFormatOpt = repositories.stream()
          .filter(r -> !GroupType.NAME.equals(r.getType().getValue()))
          .map(NugetGroupFormatFacet::getSubFormat)
          .filter(Objects::nonNull)
          .findFirst();
      return subFormatOpt.orElse(null);
    }
    else {
      return null;
    }
  }

  /**
   * A member without a FormatFacet counts as having no sub-format.
   */
  private static String getSubFormat(Repository repository) {
    Optional<FormatFacet> formatFacet = repository.optionalFacet(FormatFacet.class);
    return formatFacet.map(FormatFacet::getSubFormat).orElse(null);
  }
}

/*
 * Collects the NuGet feed entries for one response in two separate ways. Entries added as latest
 * go straight into a plain list. Other entries are grouped by id and then by version, and each
 * version kept has both of its latest flags cleared. Once all entries are added, postProcess must
 * be called so each group can mark its absolute latest and latest release entries. getEntries then
 * lists the groups in the order their ids first appeared, with each group's versions in ascending
 * order.
 */
package com.telralix.nexus.repository.nuget.orient.internal;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.sonatype.nexus.common.app.VersionComparator;

public class OrientFeedResult
{
  private final String base;

  private final String operation;

  private final Map<String, String> query;

  /**
   * Boxed so it stays null until setCount is called.
   */
  private Integer count;

  private List<Map<String, ?>> entries = new ArrayList<>();

  /**
   * Keyed by entry id in the order each id was first seen; each value holds every distinct version
   * seen for that id.
   */
  private Map<String, FeedEntry> oldEntries = new LinkedHashMap<>();

  private Map<String, ?> skipLinkEntry;

  public OrientFeedResult(final String base,
                          final String operation,
                          final Map<String, String> query)
  {
    this.base = base;
    this.operation = operation;
    this.query = query;
  }

  public void addEntry(final Map<String, ?> entry) {
    checkEntriesAndMaybeAdd(entry);
  }

  public void addEntryAsLatest(final Map<String, ?> entry) {
    entries.add(entry);
  }

  private void checkEntriesAndMaybeAdd(final Map<String, ?> entry) {
    String id = (String) entry.get("id");
    FeedEntry feedEntry = oldEntries.containsKey(id) ? oldEntries.get(id) : new FeedEntry();
    feedEntry.add(entry);
    oldEntries.put(id, feedEntry);
  }

  public void postProcess() {
    //update Version and Prerelease flags
    oldEntries.forEach((id, entry) -> entry.setVersionFlags());
  }


  public void setCount(final int count) {
    this.count = count;
  }

  public String getBase() {
    return base;
  }

  public String getOperation() {
    return operation;
  }

  public Map<String, String> getQuery() {
    return query;
  }

  public Integer getCount() {
    return count;
  }

  public List<Map<String, ?>> getEntriesAsLatest() {
    return entries;
  }

  public List<Map<String, ?>> getEntries() {
    List<Map<String, ?>> entryList = new ArrayList<>();
    // Without an earlier postProcess call, every entry returned here still has both latest flags
    // set to false.
    oldEntries.forEach((id, entry) -> entry.entries().forEach((k, v) -> {
      entryList.add((Map<String, ?>) v);
    }));
    return entryList;
  }

  public Map<String, ?> getSkipLinkEntry() {
    return skipLinkEntry;
  }

  public void setSkipLinkEntry(final Map<String, ?> skipLinkEntry) {
    this.skipLinkEntry = skipLinkEntry;
  }

  private static class FeedEntry
  {
    private static final VersionComparator VERSION_COMPARATOR = new VersionComparator();

    /**
     * Uses VersionComparator rather than string order, so lastEntry is the highest version.
     */
    private TreeMap<String, Map<String, ?>> versionEntries = Maps.newTreeMap(new VersionComparator());

    private String latestReleaseVersion;

    private String absoluteLatestVersion;

    private void add(final Map<String, ?> entry) {
      String version = entry.get("version").toString();

      // A repeated version for the same id keeps the first entry; the later one is dropped and its
      // flags are not changed.
      if (!versionEntries.containsKey(version)) {
        versionEntries.put(version, entry);
        //clear also :is_latest_version and :is_absolute_latest_version flags
        clearVersionFlags(entry);
        maybeUpdateVersions(entry);
      }
    }

    @SuppressWarnings("unchecked")
    private void clearVersionFlags(final Map entry) {
      entry.put("is_latest_version", Boolean.FALSE);
      entry.put("is_absolute_latest_version", Boolean.FALSE);
    }

    private void maybeUpdateVersions(final Map<String, ?> entry) {
      maybeUpdateAbsoluteLatestVersion();
      maybeUpdateLatestVersion(entry);
    }

    private void maybeUpdateLatestVersion(final Map<String, ?> entry) {
      String version = (String) entry.get("version");
      // An entry with no is_prerelease value counts as a release.
      boolean isPreRelease = entry.get("is_prerelease") != null && (Boolean) entry.get("is_prerelease");

      if (!isPreRelease) {
        // if there isn't already a latest OR if this version is later.
        if (Strings.isNullOrEmpty(latestReleaseVersion)
            || (VERSION_COMPARATOR.compare(version, latestReleaseVersion) > 0)) {
          latestReleaseVersion = version;
        }
      }
    }

    private void maybeUpdateAbsoluteLatestVersion() {
      // Takes the highest version added so far, release or prerelease, so adding 1.0 and then
      // 2.0-beta yields 2.0-beta.
      absoluteLatestVersion = (String) versionEntries.lastEntry().getValue().get("version");
    }

    private Map<String, ?> entries() {
      return versionEntries;
    }

    @SuppressWarnings("unchecked")
    private void setVersionFlags() {
      // A group with no release version gives both flags to its absolute latest entry. For
      // example, with 1.0 and 2.0-beta, 2.0-beta is marked absolute latest and 1.0 is marked
      // latest. With only 2.0-beta, that entry gets both flags.
      if (!Strings.isNullOrEmpty(absoluteLatestVersion)) {
        Map entry = versionEntries.get(absoluteLatestVersion);
        entry.put("is_absolute_latest_version", Boolean.TRUE);
        if (!Strings.isNullOrEmpty(latestReleaseVersion)) {
          entry = versionEntries.get(latestReleaseVersion);
        }
        entry.put("is_latest_version", Boolean.TRUE);
      }
    }
  }
}

/*
 * Pins the NugetDataUtils version rules. Versions are normalized to three or four numeric parts
 * with build metadata dropped. Input that is not a version is refused, and prerelease is read from
 * the label.
 */
package com.telralix.nexus.repository.nuget.internal;

import java.util.Map;
import java.util.Optional;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The version rules that storing and finding packages rest on.
 */
public class NugetDataUtilsTest
{
  @Test
  public void normalizesAsNugetDoes() {
    assertEquals(Optional.of("1.0.0"), NugetDataUtils.buildNormalizeVersion("1.0"));
    assertEquals(Optional.of("1.2.3"), NugetDataUtils.buildNormalizeVersion("01.2.03.0"));
    assertEquals(Optional.of("1.2.3.4"), NugetDataUtils.buildNormalizeVersion("1.2.3.4"));
    assertEquals(Optional.of("1.0.0-Beta.1"), NugetDataUtils.buildNormalizeVersion("1.0.0-Beta.1+build.7"));
    assertEquals(Optional.empty(), NugetDataUtils.buildNormalizeVersion("one.two"));
    // Where normalizing fails, normalizeVersion hands back the VERSION value as given instead of
    // failing.
    assertEquals("not-a-version", NugetDataUtils.normalizeVersion(Map.of("VERSION", "not-a-version")));
  }

  @Test(expected = IllegalArgumentException.class)
  public void checkVersionRefusesWhatIsNoVersion() {
    NugetDataUtils.checkVersion("1.x");
  }

  @Test
  public void prereleaseIsTheLabelOfTheNormalizedVersion() {
    assertTrue(NugetDataUtils.isPrerelease(Map.of("VERSION", "2.0.0-rc")));
    // The hyphen here sits after +, in build metadata that normalizing strips, so no label
    // remains.
    assertFalse(NugetDataUtils.isPrerelease(Map.of("VERSION", "2.0.0+build-1")));
  }
}

/*
 * Checks that nuget-group in the orient-mode start answers V2 and V3 requests for packages pushed
 * into its hosted member. Versions 1.0.0 and 2.0.0 of Group.Pkg are pushed once before the tests.
 * Each test then reads through the group and compares counts, URLs and bytes. Every URL in a
 * response is expected under the group's own path, not the member's.
 */
package com.telralix.nexus.repository.nuget.internal.orient

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.assertArrayEquals
import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertTrue

/**
 * nuget-group, as the start creates it in orient mode over nuget-hosted, answering for the packages pushed to
 * its member.
 */
class OrientNugetGroupRecipeTest
{
  // This path is appended to the launcher's base URL, both for requests and for the URLs expected
  // in responses.
  private static final String GROUP = '/repository/nuget-group/'

  private static final ObjectMapper mapper = new ObjectMapper()

  // The 2.0.0 bytes are kept so downloads through the group can be compared byte for byte.
  private static byte[] newer

  @BeforeClass
  static void pushToMember() {
    // Pushes go to the member only, and the group sees them through its membership.
    OrientStart.push('nuget-hosted', OrientStart.nupkg('Group.Pkg', '1.0.0'))
    newer = OrientStart.nupkg('Group.Pkg', '2.0.0')
    OrientStart.push('nuget-hosted', newer)
  }

  private static String query(final String value) {
    // Only spaces are encoded, and quotes and parentheses are sent as they are. For example,
    // tolower(Id) eq 'group.pkg' becomes tolower(Id)%20eq%20'group.pkg'.
    return value.replace(' ', '%20')
  }

  @Test
  void v2FeedsMergeTheMembers() {
    String feed = OrientStart.get(GROUP + 'Packages()?$filter=' + query("tolower(Id) eq 'group.pkg'"))
    // Splitting on '<entry' gives one more piece than there are entries. Two versions give three
    // pieces, so the expected count is 2.
    assertEquals(2, feed.split('<entry').length - 1)
    assertTrue(feed.contains('src="' + OrientStart.launcher().baseUrl() + GROUP + 'Group.Pkg/2.0.0"'))
    assertEquals('2', OrientStart.get(GROUP + "Search()/\$count?searchTerm='group.pkg'"))
    // The IsLatestVersion filter should leave only 2.0.0.
    assertEquals(1, OrientStart.get(GROUP + "FindPackagesById()?id='Group.Pkg'&\$filter=IsLatestVersion").split('<entry').length - 1)
    assertEquals('0', OrientStart.get(GROUP + "FindPackagesById()/\$count?id='No.Such'"))
  }

  @Test
  void v2EntryVersionsAndDownloadThroughTheGroup() {
    String entry = OrientStart.get(GROUP + "Packages(Id='Group.Pkg',Version='1.0.0')")
    assertTrue(entry.contains('<d:Version>1.0.0</d:Version>'))
    assertTrue(entry.contains('src="' + OrientStart.launcher().baseUrl() + GROUP + 'Group.Pkg/1.0.0"'))
    assertEquals('["1.0.0","2.0.0"]', OrientStart.get(GROUP + 'package-versions/Group.Pkg'))
    assertArrayEquals(newer, OrientStart.send('GET', GROUP + 'Group.Pkg/2.0.0').body())
    // 3.0.0 was never pushed, so the group answers 404.
    assertEquals(404, OrientStart.send('GET', GROUP + 'Group.Pkg/3.0.0').statusCode())
  }

  @Test
  void v3ServiceIndexAndSearchOfTheGroup() {
    JsonNode index = mapper.readTree(OrientStart.get(GROUP + 'index.json'))
    // The first resource in the service index must be the group's own V3 content base.
    assertEquals(OrientStart.launcher().baseUrl() + GROUP + 'v3/content/', index.get('resources').get(0).get('@id').asText())
    JsonNode search = mapper.readTree(OrientStart.get(GROUP + 'v3/query?q=group.pkg'))
    assertEquals(1, search.get('totalHits').asInt())
    // One search hit for the id, which carries both pushed versions.
    assertEquals(2, search.get('data').get(0).get('versions').size())
  }

  @Test
  void v3RegistrationsVersionsAndContentThroughTheGroup() {
    JsonNode page = mapper.readTree(OrientStart.get(GROUP + 'v3/registration/group.pkg/index.json')).get('items').get(0)
    // The first registration page counts both versions.
    assertEquals(2, page.get('count').asInt())
    assertTrue(page.get('@id').asText().startsWith(OrientStart.launcher().baseUrl() + GROUP))
    assertEquals(OrientStart.launcher().baseUrl() + GROUP + 'v3/registration/group.pkg/2.0.0.json',
        mapper.readTree(OrientStart.get(GROUP + 'v3/registration/group.pkg/2.0.0.json')).get('@id').asText())
    // The V3 content index lists the versions under the lower-cased id.
    assertEquals('{"versions":["1.0.0","2.0.0"]}', OrientStart.get(GROUP + 'v3/content/group.pkg/index.json'))
    assertArrayEquals(newer, OrientStart.send('GET', GROUP + 'v3/content/group.pkg/2.0.0/group.pkg.2.0.0.nupkg').body())
    assertEquals(404, OrientStart.send('GET', GROUP + 'v3/registration/no.such/index.json').statusCode())
  }
}

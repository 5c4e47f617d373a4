package com.telralix.nexus.repository.nuget.odata;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.repository.nuget.NugetPackageException;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.v3.models.Dependency;
import com.telralix.nexus.repository.nuget.v3.models.DependencyGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Utilities for parsing NuGet framework names and converting them to their short form.
 */
public final class FrameworkNameUtils
{
  private FrameworkNameUtils() {
  }



  /**
   * Mappings of know identifiers that shall be normalized.
   */
  private static final Map<String, String> KNOWN_IDENTIFIERS;
  static {
    // Keys are lower case because lookups lower-case the parsed identifier first, so a mixed-case
    // key would never match. Several spellings share one long name, e.g. "winrt" and "netcore"
    // both give .NETCore. Identifiers not listed here are kept as written.
    KNOWN_IDENTIFIERS = new ImmutableMap.Builder<String, String>()
        .put("net", ".NETFramework")
        .put(".net", ".NETFramework")
        .put("netframework", ".NETFramework")
        .put(".netframework", ".NETFramework")
        .put("netcore", ".NETCore")
        .put(".netcore", ".NETCore")
        .put("winrt", ".NETCore")
        .put(".netmicroframework", ".NETMicroFramework")
        .put("netmf", ".NETMicroFramework")
        .put("sl", "Silverlight")
        .put("silverlight", "Silverlight")
        .put(".netportable", ".NETPortable")
        .put("netportable", ".NETPortable")
        .put("portable", ".NETPortable")
        .put("wp", "WindowsPhone")
        .put("windowsphone", "WindowsPhone")
        .put("windowsphoneapp", "WindowsPhoneApp")
        .put("wpa", "WindowsPhoneApp")
        .put("windows", "Windows")
        .put("win", "Windows")
        .put("aspnet", "ASP.Net")
        .put("asp.net", "ASP.Net")
        .put("aspnetcore", "ASP.NetCore")
        .put("asp.netcore", "ASP.NetCore")
        .put("native", "native")
        .put("dnx", "DNX")
        .put("dnxcore", "DNXCore")
        .put("dotnet", ".NETPlatform")
        .put(".netplatform", ".NETPlatform")
        .put("netstandard", ".NETStandard")
        .put("netstandardapp", ".NETStandardApp")
        .put(".netstandardapp", ".NETStandardApp")
        .put("netcoreapp", ".NETCoreApp")
        .put(".netcoreapp", ".NETCoreApp")
        .put("uap", "UAP")
        .put("monoandroid", "MonoAndroid")
        .put("monotouch", "MonoTouch")
        .put("monomac", "MonoMac")
        .put("xamarin.ios", "Xamarin.IOS")
        .put("xamarinios", "Xamarin.IOS")
        .put("xamarin.mac", "Xamarin.Mac")
        .put("xamarinmac", "Xamarin.Mac")
        .put("xamarin.playstationthree", "Xamarin.PlayStation3")
        .put("xamarinplaystationthree", "Xamarin.PlayStation3")
        .put("xamarinpsthree", "Xamarin.PlayStation3")
        .put("xamarin.playstationfour", "Xamarin.PlayStation4")
        .put("xamarinplaystationfour", "Xamarin.PlayStation4")
        .put("xamarinpsfour", "Xamarin.PlayStation4")
        .put("xamarin.playstationvita", "Xamarin.PlayStationVita")
        .put("xamarinplaystationvita", "Xamarin.PlayStationVita")
        .put("xamarinpsvita", "Xamarin.PlayStationVita")
        .put("xamarin.tvos", "Xamarin.TVOS")
        .put("xamarintvos", "Xamarin.TVOS")
        .put("xamarin.watchos", "Xamarin.WatchOS")
        .put("xamarinwatchos", "Xamarin.WatchOS")
        .put("xamarin.xboxthreesixty", "Xamarin.Xbox360")
        .put("xamarinxboxthreesixty", "Xamarin.Xbox360")
        .put("xamarin.xboxone", "Xamarin.XboxOne")
        .put("xamarinxboxone", "Xamarin.XboxOne")
        .build();
  }



  /**
   * Mappings of know profile that shall be normalized.
   */
  private static final Map<String, String> KNOWN_PROFILES;
  static {
    // Keys are lower case for the same reason. "full" maps to an empty profile, so "net40-full"
    // shortens to plain "net40".
    KNOWN_PROFILES = new ImmutableMap.Builder<String, String>()
        .put("client", "Client")
        .put("wp", "WindowsPhone")
        .put("wp71", "WindowsPhone71")
        .put("cf", "CompactFramework")
        .put("full", "")
        .build();
  }



  /**
   * A dictionary to map frameworks to their shorter names when there's a
   * conflict.
   */
  private static final Map<FrameworkName, FrameworkName> FRAMEWORK_NAME_ALIASES;
  static {
    // Keys are the preferred names and values the names they replace, and lookups search the
    // values. The first matching entry wins, so .NETCore 4.5 becomes Windows 0.0, never Windows
    // 8.0.
    FRAMEWORK_NAME_ALIASES = new ImmutableMap.Builder<FrameworkName, FrameworkName>()
        .put(new FrameworkName("WindowsPhone", "0.0", ""), new FrameworkName("Silverlight", "3.0", "WindowsPhone"))
        .put(new FrameworkName("WindowsPhone", "7.0", ""), new FrameworkName("Silverlight", "3.0", "WindowsPhone"))
        .put(new FrameworkName("WindowsPhone", "7.1", ""), new FrameworkName("Silverlight", "4.0", "WindowsPhone71"))
        .put(new FrameworkName("WindowsPhone", "8.0", ""), new FrameworkName("Silverlight", "8.0", "WindowsPhone"))
        .put(new FrameworkName("WindowsPhone", "8.1", ""), new FrameworkName("Silverlight", "8.1", "WindowsPhone"))
        .put(new FrameworkName("Windows", "0.0", ""), new FrameworkName(".NETCore", "4.5", ""))
        .put(new FrameworkName("Windows", "8.0", ""), new FrameworkName(".NETCore", "4.5", ""))
        .put(new FrameworkName("Windows", "8.1", ""), new FrameworkName(".NETCore", "4.5.1", ""))
        .build();
  }



  /**
   * Dictionary to map framework names to their custom shortnames
   */
  private static final Map<String, String> FRAMEWORK_ABBREVIATIONS;
  static {
    // .NETCore and Windows both shorten to "win". Identifiers missing here, such as MonoAndroid,
    // are emitted unchanged.
    FRAMEWORK_ABBREVIATIONS = new ImmutableMap.Builder<String, String>()
        .put(".NETFramework", "net")
        .put(".NETMicroFramework", "netmf")
        .put("DNX", "dnx")
        .put("DNXCore", "dnxcore")
        .put(".NETPlatform", "dotnet")
        .put(".NETStandard", "netstandard")
        .put(".NETStandardApp", "netstandardapp")
        .put(".NETCoreApp", "netcoreapp")
        .put("ASP.Net", "aspnet")
        .put("ASP.NetCore", "aspnetcore")
        .put("Silverlight", "sl")
        .put(".NETCore", "win")
        .put("Windows", "win")
        .put(".NETPortable", "portable")
        .put("WindowsPhone", "wp")
        .put("WindowsPhoneApp", "wpa")
        .put("Xamarin.IOS", "xamarinios")
        .put("Xamarin.Mac", "xamarinmac")
        .put("Xamarin.PlayStation3", "xamarinpsthree")
        .put("Xamarin.PlayStation4", "xamarinpsfour")
        .put("Xamarin.PlayStationVita", "xamarinpsvita")
        .put("Xamarin.TVOS", "xamarintvos")
        .put("Xamarin.WatchOS", "xamarinwatchos")
        .put("Xamarin.Xbox360", "xamarinxboxthreesixty")
        .put("Xamarin.XboxOne", "xamarinxboxone")
        .build();
  }


  /**
   * Dictionary to map framework profile names to their custom shortnames
   */
  private static final Map<String, String> PROFILE_ABBREVIATIONS;
  static {
    // Only these profiles are shortened. Others, such as Client, are emitted as parsed, e.g.
    // "net40-client" gives "net40-Client".
    PROFILE_ABBREVIATIONS = new ImmutableMap.Builder<String, String>()
        .put("WindowsPhone", "wp")
        .put("WindowsPhone71", "wp71")
        .put("CompactFramework", "cf")
        .build();
  }

  /**
   * The first run of digits is where the identifier ends and the version begins.
   */
  private static final Pattern VERSION_EXTRACTOR_PATTERN = Pattern.compile("\\d+");
  /**
   * One to four dot-separated numeric parts, e.g. "4.5.1". A non-empty version outside this makes
   * the name unsupported.
   */
  private static final Pattern VERSION_VALIDATOR_PATTERN = Pattern.compile("\\d+(\\.\\d+){0,3}");

  /**
   * Returns short framework names from the specified long name. Invalid names
   * are treated as unsupported.
   * @throws NugetPackageException if the long name is not specified or malformed.
   */
  public static String convertToShortName(final String frameworkName) throws NugetPackageException {
    // Parsing normalizes first, so ".NETFramework4.5" and "net45" both yield "net45".
    FrameworkName parsedName = parseFrameworkName(frameworkName);
    return buildShortFrameworkName(parsedName);
  }

  /**
   * Parses the specified untrusted string and returns a structured
   * {@link FrameworkName} object that represents it. Invalid framework
   * names are treated as unsupported.
   * @throws NugetPackageException if the frameworkName is not specified or malformed
   */
  public static FrameworkName parseFrameworkName(final String frameworkName) throws NugetPackageException {
    Preconditions.checkNotNull(frameworkName);

    // At most one dash is allowed, and it separates the profile. A lone "-" splits into no parts
    // at all, which the extractors handle; it then fails as unspecified.
    String[] components = frameworkName.split("-");
    if (components.length  > 2) {
      throw new NugetPackageException("Invalid framework name format: " + frameworkName);
    }
    String identifierAndVersionPart = extractIdentifierAndVersionPart(components);
    String profilePart = extractProfilePart(components);

    if (identifierAndVersionPart.isEmpty()) {
      throw new NugetPackageException("Framework name not specified: " + identifierAndVersionPart);
    }

    String identifier = parseFrameworkNameIdentifier(identifierAndVersionPart);
    String version = parseFrameworkNameVersion(identifier, identifierAndVersionPart);
    String profile = parseFrameworkNameProfile(identifier, profilePart);

    // This is checked only after the profile, so an invalid portable profile part throws even when
    // the version alone would make the name unsupported.
    if (version == null) {
      return FrameworkName.UNSUPPORTED;
    }
    return new FrameworkName(identifier, version, profile);
  }



  private static String extractIdentifierAndVersionPart(final String[] components) {
    return components.length > 0 ? components[0].trim() : "";
  }



  private static String extractProfilePart(final String[] components) {
    return components.length > 1 ? components[1].trim() : "";
  }



  private static String parseFrameworkNameIdentifier(final String identifierAndVersionPart) {
    String identifier = identifierAndVersionPart;
    
    // The identifier is everything before the first digit
    Matcher versionMatcher = VERSION_EXTRACTOR_PATTERN.matcher(identifierAndVersionPart);
    if (versionMatcher.find()) {
      identifier = identifierAndVersionPart.substring(0, versionMatcher.start()).trim();
    }
    
    if (!identifier.isEmpty()) {
      // Let's check if it's something we know
      identifier = KNOWN_IDENTIFIERS.getOrDefault(identifier.toLowerCase(), identifier);
    }
    
    // A name starting with a digit, e.g. "4.5", has an empty identifier and is taken as
    // .NETFramework.
    if (identifier.isEmpty()) {
      identifier = ".NETFramework";
    }

    return identifier;
  }



  private static String parseFrameworkNameVersion(final String identifier, final String identifierAndVersionPart) {
    String version = "";

    // The version starts at the first digit
    Matcher versionMatcher = VERSION_EXTRACTOR_PATTERN.matcher(identifierAndVersionPart);
    if (versionMatcher.find()) {
      version = identifierAndVersionPart.substring(versionMatcher.start()).trim();
    }

    if (VERSION_EXTRACTOR_PATTERN.matcher(version).matches()) {
      if (version.length() > 4) {
        version = version.substring(0, 4);
      }

      version = String.join(".", Strings.padEnd(version, 2, '0').split(""));
    }

    // Check if it's a valid version
    if (!VERSION_VALIDATOR_PATTERN.matcher(version).matches()) {
      // Coming from parseFrameworkName the identifier is never empty, so an empty version always
      // becomes 0.0.0.0. A version like "4x" or five parts gives null.
      if (!Strings.isNullOrEmpty(identifier) && version.isEmpty()) {
        // The short framework name "portable-net45+win8" doesn't have any
        // version, so let's account for that.
        version = "0.0.0.0";
      } else {
        // It's an unknown version so let's treat it as unsupported because
        // we have no idea how to compare this
        version = null;
      }
    }

    return version;
  }



  private static String parseFrameworkNameProfile(final String identifier, final String profilePart) throws NugetPackageException {
    String profile = profilePart;

    if (!profile.isEmpty()) {
      // Let's check if it's something we know, the profile names are also case insensitive
      profile = KNOWN_PROFILES.getOrDefault(profile.toLowerCase(), profile);
    }

    // Each '+'-separated part is shortened recursively, so long and short spellings both work.
    // Duplicates after shortening collapse with order kept: "net45+.NETFramework4.5+win8" gives
    // "net45+win80". An empty part, as in "net45++win8", throws.
    if (".NETPortable".equalsIgnoreCase(identifier) && !profile.isEmpty()) {
      // Let's take on the responsibility of convering each framework name in
      // the profile to the normalized short name.
      final Set<String> profileParts = new LinkedHashSet<>();
      for (String part : profile.split("\\+")) {
        profileParts.add(FrameworkNameUtils.convertToShortName(part));
      }
      profile = String.join("+", profileParts);

    }

    return profile;
  }



  /**
   * Gets a short framework name for the provided frameworkName
   *
   * @param frameworkName represent framework name to convert
   * @return the short framework name
   */
  public static String buildShortFrameworkName(final FrameworkName frameworkName) {
    Preconditions.checkNotNull(frameworkName);

    // If there's a conflict, let's swap out this framework with its alias
    // e.g. Silverlight,Version=3.0 becomes WindowsPhone,Version=0.0
    FrameworkName matchedFrameworkName = matchFrameworkWithAlias(frameworkName);

    // This lookup is case-sensitive, unlike the alias match.
    String name = FRAMEWORK_ABBREVIATIONS.getOrDefault(matchedFrameworkName.getIdentifier(), matchedFrameworkName.getIdentifier());

    String version = "";
    String profile = "";

    // No version is emitted here, and the profile is used as is because parsing already shortened
    // its parts.
    if ("portable".equalsIgnoreCase(name)) {
      // Portable frameworks have a special syntax
      // e.g. portable-net45+wp80+win8
      profile = matchedFrameworkName.getProfile();
    } else {
      if (!"0.0.0.0".equals(matchedFrameworkName.getVersion())) {
        version = matchedFrameworkName.getVersion().replace(".", "");
      }

      // Combine the profile if any
      // e.g. net40-client
      profile = PROFILE_ABBREVIATIONS.getOrDefault(matchedFrameworkName.getProfile(), matchedFrameworkName.getProfile());
    }

    String shortName = name + version;

    if (!profile.isEmpty()) {
      shortName += "-";
      shortName += profile;
    }

    return shortName;
  }



  // If there's a conflict, let's swap out this framework with its alias
  // e.g. Silverlight,Version=3.0 becomes WindowsPhone,Version=0.0
  private static FrameworkName matchFrameworkWithAlias(final FrameworkName frameworkName) {
    Optional<Map.Entry<FrameworkName, FrameworkName>> matchingAlias = findMatchingAlias(frameworkName);
    // The key, i.e. the preferred name, is returned, not the matched value.
    return matchingAlias.isPresent() ? matchingAlias.get().getKey() : frameworkName;
  }



  private static Optional<Map.Entry<FrameworkName, FrameworkName>> findMatchingAlias(final FrameworkName frameworkName) {
    return FRAMEWORK_NAME_ALIASES.entrySet().stream().filter(each -> {
      FrameworkName other = each.getValue();
      // The identifier is compared ignoring case and the version as an exact string, so "4.5" does
      // not match "4.5.0". A profile the alias names must be the same.
      if (!other.getIdentifier().equalsIgnoreCase(frameworkName.getIdentifier())) {
        return false;
      }
      if (!other.getVersion().equals(frameworkName.getVersion())) {
        return false;
      }
      if (!other.getProfile().isEmpty() && !other.getProfile().equals(frameworkName.getProfile())) {
        return false;
      }
      return true;
    }).findFirst();
  }

  /**
   * Groups "|"-separated entries of the form "id:version[:framework]". Empty tokens are skipped.
   * Entries with fewer than two fields are ignored, and split drops trailing empty fields, so
   * "id:" counts as one field. Group order follows HashMap and is unspecified.
   */
  public static List<DependencyGroup> parseDependencyGroups(final String depString, final String repositoryUrl) {

    Map<String, List<Dependency>> depsByFramework = new HashMap<>();

    StringTokenizer tokenizer = new StringTokenizer(depString, "|");
    while (tokenizer.hasMoreTokens()) {
      String dep = tokenizer.nextToken();

      String[] parts = dep.split(":");

      if (parts.length >= 2) {
        String id = parts[0];
        String version = parts[1];

        String targetFramework = null;
        if (parts.length >= 3) {
          try {
            FrameworkName frameworkName = parseFrameworkName(parts[2]);
            // Keys use the long name with a dotted version, e.g. "net45" -> ".NETFramework4.5". An
            // unparsable framework stays raw, and a missing one gives a null key.
            targetFramework = frameworkName.getIdentifier() + frameworkName.getVersion();
          } catch (Exception e) {
            // ignore - just use as-is
            targetFramework = parts[2];
          }
        }

        // The registration path uses the lower-cased id, while the dependency keeps the id as
        // given.
        final String lowerId = id.toLowerCase();

        if(StringUtils.isNotEmpty(id)) {
          depsByFramework.computeIfAbsent(targetFramework, k -> new ArrayList<>())
              .add(new Dependency(id, version, NugetV3ProxyUtil.joinPath(repositoryUrl, "/v3/registration/", lowerId, "index.json")));
        }
        else {
          //If there are no dependencies for the framework,
          //that framework group should still show up even if empty
          depsByFramework.putIfAbsent(targetFramework, null);
        }
      }
    }

    return depsByFramework.entrySet().stream()
        .map(entry -> new DependencyGroup(entry.getKey(), entry.getValue()))
        .collect(Collectors.toList());
  }
}

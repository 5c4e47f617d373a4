/*
 * Turns a .nupkg into a flat metadata map. The stream is read fully into memory, the first .nuspec
 * at the zip's root is found, its metadata element is parsed with DOM, and the package's size and
 * SHA-512 hash are added. A failure to read the zip, find or parse the nuspec, or find an id and
 * version surfaces as NugetPackageException.
 */
package com.telralix.nexus.repository.nuget.odata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.telralix.nexus.repository.nuget.NugetPackageException;

import com.google.common.collect.ImmutableList;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the metadata of a .nupkg from the .nuspec at its root.
 */
public class NugetPackageUtils
{
  /**
   * The digests listed for a package are SHA-1 and SHA-512. The metadata map itself records only
   * the SHA-512 hash.
   */
  public static final List<HashAlgorithm> HASH_ALGORITHMS =
      ImmutableList.of(HashAlgorithm.SHA1, HashAlgorithm.SHA512);

  private NugetPackageUtils() {
  }

  /**
   * Whether the name is that of V3 metadata (a JSON document) rather than a package.
   */
  public static boolean isV3Metadata(final String name) {
    // Case-insensitive, so "Index.JSON" counts as metadata.
    return name.toLowerCase(Locale.ENGLISH).endsWith(".json");
  }

  /**
   * The nuspec's metadata by upper-cased element name (ID, VERSION, AUTHORS, ...), with
   * DEPENDENCIES as "id:range:framework" entries joined by "|", LICENSETYPE, MINCLIENTVERSION, and
   * the package's PACKAGESIZE, PACKAGEHASH and PACKAGEHASHALGORITHM (SHA512).
   */
  public static Map<String, String> packageMetadata(final InputStream inputStream)
      throws IOException, NugetPackageException
  {
    // The bytes are kept because the zip scan, the size and the hash all need the whole package.
    // Memory use therefore grows with the package.
    byte[] bytes = inputStream.readAllBytes();
    byte[] nuspec = null;
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        // Only entries with no "/" in the name are at the root. The first one ending in .nuspec,
        // in any case, wins and the scan stops.
        if (!entry.getName().contains("/") && entry.getName().toLowerCase(Locale.ENGLISH).endsWith(".nuspec")) {
          nuspec = zip.readAllBytes();
          break;
        }
      }
    }
    catch (IOException e) {
      throw new NugetPackageException("Not a NuGet package: " + e.getMessage(), e);
    }
    if (nuspec == null) {
      throw new NugetPackageException("Package has no .nuspec at its root");
    }
    Map<String, String> metadata = parseNuspec(nuspec);
    if (metadata.get("ID") == null || metadata.get("VERSION") == null) {
      throw new NugetPackageException("The .nuspec has no id or version");
    }
    // Size and hash cover the whole .nupkg, not just the nuspec. The hash is the Base64 text of
    // the 64-byte digest, 88 characters long.
    metadata.put("PACKAGESIZE", Long.toString(bytes.length));
    metadata.put("PACKAGEHASH",
        Base64.getEncoder().encodeToString(HashAlgorithm.SHA512.function().hashBytes(bytes).asBytes()));
    metadata.put("PACKAGEHASHALGORITHM", "SHA512");
    return metadata;
  }

  private static Map<String, String> parseNuspec(final byte[] nuspec) throws NugetPackageException {
    Element metadataElement;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace awareness lets the metadata element match whatever namespace the nuspec
      // declares, and it makes getLocalName non-null. Refusing any DOCTYPE makes such a file fail
      // as unreadable.
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      NodeList found = factory.newDocumentBuilder().parse(new ByteArrayInputStream(nuspec))
          .getDocumentElement().getElementsByTagNameNS("*", "metadata");
      if (found.getLength() == 0) {
        throw new NugetPackageException("The .nuspec has no metadata");
      }
      metadataElement = (Element) found.item(0);
    }
    catch (NugetPackageException e) {
      throw e;
    }
    catch (Exception e) {
      throw new NugetPackageException("Unreadable .nuspec: " + e.getMessage(), e);
    }

    Map<String, String> metadata = new HashMap<>();
    // getAttribute gives an empty string when the attribute is absent, so only a present
    // minClientVersion is stored.
    if (!metadataElement.getAttribute("minClientVersion").isEmpty()) {
      metadata.put("MINCLIENTVERSION", metadataElement.getAttribute("minClientVersion"));
    }
    for (Element child : children(metadataElement)) {
      String name = localName(child).toUpperCase(Locale.ENGLISH);
      if ("DEPENDENCIES".equals(name)) {
        metadata.put(name, dependencies(child));
      }
      else if (children(child).isEmpty()) {
        metadata.put(name, child.getTextContent().trim());
        if ("LICENSE".equals(name) && !child.getAttribute("type").isEmpty()) {
          metadata.put("LICENSETYPE", child.getAttribute("type"));
        }
      }
    }
    return metadata;
  }

  /**
   * Flat dependencies have no framework; each group gives its framework's short name to its
   * dependencies, and an empty group stands as "::framework".
   */
  private static String dependencies(final Element dependencies) throws NugetPackageException {
    // Any child that is not a group is read as a flat dependency, so id A with version 1.0 gives
    // "A:1.0:". A missing id or version leaves that field empty.
    List<String> entries = new ArrayList<>();
    for (Element child : children(dependencies)) {
      if ("group".equals(localName(child))) {
        String framework = child.getAttribute("targetFramework");
        String shortName = framework.isEmpty() ? "" : FrameworkNameUtils.convertToShortName(framework);
        List<Element> members = children(child);
        if (members.isEmpty()) {
          entries.add("::" + shortName);
        }
        for (Element dependency : members) {
          entries.add(dependency.getAttribute("id") + ":" + dependency.getAttribute("version") + ":" + shortName);
        }
      }
      else {
        entries.add(child.getAttribute("id") + ":" + child.getAttribute("version") + ":");
      }
    }
    return String.join("|", entries);
  }

  /**
   * Keeps only element nodes, so text, whitespace and comments between elements are skipped.
   */
  private static List<Element> children(final Element element) {
    List<Element> children = new ArrayList<>();
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        children.add((Element) node);
      }
    }
    return children;
  }

  private static String localName(final Element element) {
    return element.getLocalName();
  }
}

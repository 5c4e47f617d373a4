/*
 * Holds one package leaf that is read from or written as JSON: its "@id" link, a nested catalog
 * entry object and a package content string. Unknown JSON properties are skipped when reading, and
 * null fields are left out when writing.
 */
package com.telralix.nexus.repository.nuget.v3.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PageLeaf
{
  @JsonProperty(value = "@id", required = true)
  private String id;

  @JsonProperty(required = true)
  private PageLeafCatalogEntry catalogEntry;

  @JsonProperty(required = true)
  private String packageContent;

  public PageLeaf() { }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public PageLeafCatalogEntry getCatalogEntry() {
    return catalogEntry;
  }

  public void setCatalogEntry(final PageLeafCatalogEntry catalogEntry) {
    this.catalogEntry = catalogEntry;
  }

  public String getPackageContent() {
    return packageContent;
  }

  public void setPackageContent(final String packageContent) {
    this.packageContent = packageContent;
  }

  /**
   * Only the catalog entry decides equality, so two leaves with different ids or package content
   * strings still count as equal. hashCode uses the same single field to stay consistent.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final PageLeaf pageLeaf = (PageLeaf) o;
    return Objects.equals(catalogEntry, pageLeaf.catalogEntry);
  }

  @Override
  public int hashCode() {
    return Objects.hash(catalogEntry);
  }

  @Override
  public String toString() {
    return "PageLeaf{" +
        "id='" + id + '\'' +
        ", catalogEntry=" + catalogEntry +
        ", packageContent='" + packageContent + '\'' +
        '}';
  }
}

/*
 * Maps one registration leaf JSON object. The catalog entry, package content, published time and
 * registration are all kept as plain strings, and listed is a flag. Unknown JSON properties are
 * skipped on read, and null string fields are dropped on write.
 */
package com.telralix.nexus.repository.nuget.v3.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegistrationLeaf
{
  @JsonProperty(value = "@id", required = true)
  private String id;

  /**
   * Unlike the nested catalog entry object in PageLeaf, this is a bare string.
   */
  private String catalogEntry;

  private String packageContent;

  /**
   * Kept as the raw JSON text; no date parsing happens here.
   */
  private String published;

  private String registration;

  /**
   * A primitive, so it reads false when the JSON omits it. Because it is never null, it is always
   * written out.
   */
  private boolean listed;

  public RegistrationLeaf() {
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getCatalogEntry() {
    return catalogEntry;
  }

  public void setCatalogEntry(final String catalogEntry) {
    this.catalogEntry = catalogEntry;
  }

  public String getPackageContent() {
    return packageContent;
  }

  public void setPackageContent(final String packageContent) {
    this.packageContent = packageContent;
  }

  public String getPublished() {
    return published;
  }

  public void setPublished(final String published) {
    this.published = published;
  }

  public String getRegistration() {
    return registration;
  }

  public void setRegistration(final String registration) {
    this.registration = registration;
  }

  public boolean isListed() {
    return listed;
  }

  public void setListed(final boolean listed) {
    this.listed = listed;
  }

  /**
   * Every field takes part, so leaves that differ in any one of them, including the listed flag,
   * are unequal. hashCode hashes the same six fields.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final RegistrationLeaf that = (RegistrationLeaf) o;
    return listed == that.listed &&
        Objects.equals(id, that.id) &&
        Objects.equals(catalogEntry, that.catalogEntry) &&
        Objects.equals(packageContent, that.packageContent) &&
        Objects.equals(published, that.published) &&
        Objects.equals(registration, that.registration);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, catalogEntry, packageContent, published, registration, listed);
  }

  @Override
  public String toString() {
    return "RegistrationLeaf{" +
        "id='" + id + '\'' +
        ", catalogEntry='" + catalogEntry + '\'' +
        ", packageContent='" + packageContent + '\'' +
        ", published='" + published + '\'' +
        ", registration='" + registration + '\'' +
        ", listed=" + listed +
        '}';
  }
}

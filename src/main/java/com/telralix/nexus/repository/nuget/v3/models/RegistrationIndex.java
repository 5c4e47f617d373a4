/*
 * Maps a registration index JSON object: a count plus the pages listed under the JSON key "items".
 */
package com.telralix.nexus.repository.nuget.v3.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegistrationIndex
{
  /**
   * Set from the JSON as given; nothing ties it to the size of pages.
   */
  @JsonProperty(required = true)
  private int count;

  /**
   * Starts as an empty list, so a new index returns an empty list rather than null until setPages
   * replaces it.
   */
  @JsonProperty(value = "items", required = true)
  private List<RegistrationPage> pages = new ArrayList<>();

  public RegistrationIndex() {
  }

  public int getCount() {
    return count;
  }

  public void setCount(final int count) {
    this.count = count;
  }

  public List<RegistrationPage> getPages() {
    return pages;
  }

  public void setPages(final List<RegistrationPage> pages) {
    this.pages = pages;
  }

  @Override
  public String toString() {
    return "RegistrationIndex{" +
        "count=" + count +
        ", pages=" + pages +
        '}';
  }
}

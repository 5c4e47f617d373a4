/*
 * Holds the recipe name string for hosted NuGet repositories.
 */
package com.telralix.nexus.repository.nuget.internal;

public interface NugetRecipeName
{
  public static final String NUGET_HOSTED_RECIPE_NAME = "nuget-hosted";
}

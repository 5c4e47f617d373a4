/*
 * Holds a repository signatures index: whether the whole repository is signed, and the list of
 * signing certificates. It has no Jackson annotations, so under default naming its JSON names come
 * from the bean getters, giving "allRepositorySigned" and "signingCertificates".
 */
package com.telralix.nexus.repository.nuget.v3.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RepositorySignaturesIndex
{
  private boolean allRepositorySigned;

  /**
   * Starts empty rather than null. The getter returns this same list, so callers that add to it
   * change the index.
   */
  private List<Certificate> signingCertificates = new ArrayList<>();

  public boolean isAllRepositorySigned() {
    return allRepositorySigned;
  }

  public void setAllRepositorySigned(final boolean allRepositorySigned) {
    this.allRepositorySigned = allRepositorySigned;
  }

  public List<Certificate> getSigningCertificates() {
    return signingCertificates;
  }

  public void setSigningCertificates(final List<Certificate> signingCertificates) {
    this.signingCertificates = signingCertificates;
  }

  /**
   * Compares the flag, then the certificate lists element by element in order, so the same
   * certificates in a different order make the indexes unequal.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final RepositorySignaturesIndex that = (RepositorySignaturesIndex) o;
    return allRepositorySigned == that.allRepositorySigned &&
        Objects.equals(signingCertificates, that.signingCertificates);
  }

  @Override
  public int hashCode() {
    return Objects.hash(allRepositorySigned, signingCertificates);
  }

  @Override
  public String toString() {
    return "RepositorySignaturesIndex{" +
        "allRepositorySigned=" + allRepositorySigned +
        ", signingCertificates=" + signingCertificates +
        '}';
  }
}

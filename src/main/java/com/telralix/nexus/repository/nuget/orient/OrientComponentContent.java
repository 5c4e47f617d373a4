/*
 * Pairs a storage Component with the Content served for it, and the constructor rejects null for
 * either one with NullPointerException.
 */
package com.telralix.nexus.repository.nuget.orient;

import com.google.common.base.Preconditions;

import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.view.Content;

public class OrientComponentContent
{

  private final Component component;

  private final Content content;

  public OrientComponentContent(final Component component, final Content content) {
    this.component = Preconditions.checkNotNull(component);
    this.content = Preconditions.checkNotNull(content);
  }

  public Component getComponent() {
    return component;
  }

  public Content getContent() {
    return content;
  }
}

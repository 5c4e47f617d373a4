/*
 * Registers this plugin's UI part under the id "nexus-repository-nuget" and tells the UI to load
 * its scripts from the NX.nuget namespace, starting with the given plugin config class.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.eclipse.sisu.Priority;
import org.sonatype.nexus.rapture.UiPluginDescriptorSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Provide information about the UI features provided by this plugin.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Priority(Integer.MAX_VALUE-300)
@Order(Ordered.HIGHEST_PRECEDENCE+300)
public class UiPluginDescriptorImpl
    extends UiPluginDescriptorSupport
{
  @Autowired
  public UiPluginDescriptorImpl()
  {
    super("nexus-repository-nuget");
    // Marks the plugin as having no stylesheet of its own.
    setHasStyle(false);
    setNamespace("NX.nuget");
    // The config class name lies inside the namespace set just above, so the two must change
    // together.
    setConfigClassName("NX.nuget.app.PluginConfig");
  }
}

package com.telralix.nexus.repository.nuget.internal.v3;

import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.nexus.repository.nuget.internal.NugetGroupHandler;

/**
 * A V3 package's content or manifest through the group: the first member that has it answers.
 */
@Named
@Singleton
public class NugetV3GroupHandler
    extends NugetGroupHandler
{
}

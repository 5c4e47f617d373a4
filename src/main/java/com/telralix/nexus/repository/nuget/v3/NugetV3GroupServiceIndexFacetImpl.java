package com.telralix.nexus.repository.nuget.v3;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The V3 service index of a group repository.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class NugetV3GroupServiceIndexFacetImpl
    extends NugetV3ServiceIndexFacetImpl
{
}

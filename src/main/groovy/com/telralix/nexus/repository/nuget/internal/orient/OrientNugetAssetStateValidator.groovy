package com.telralix.nexus.repository.nuget.internal.orient

import javax.inject.Named
import javax.inject.Singleton

/**
 * Handed to the local gallery facets when they are created; they keep it for the checks of a stored asset's
 * state, of which none is called yet.
 */
@Named
@Singleton
class OrientNugetAssetStateValidator
{
}

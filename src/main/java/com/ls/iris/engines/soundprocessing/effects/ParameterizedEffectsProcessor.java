package com.ls.iris.engines.soundprocessing.effects;

/**
 * An effects processor that takes parameters. None is created in this app.
 */
public abstract class ParameterizedEffectsProcessor extends EffectsProcessor implements ParameterizedEffects
{
}

package com.ls.iris.engines.soundprocessing.effects;

/**
 * Effects tuned by a sound config's effect parameters.
 */
public interface ParameterizedEffects
{
	void setParameters(float[] parameters);
}

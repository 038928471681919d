package com.ls.iris.engines.soundprocessing.effects;

/**
 * Makes the effects processor the engine uses.
 */
public final class EffectsFactory
{
	private EffectsFactory()
	{
	}

	public static EffectsProcessor create()
	{
		return new EffectsProcessor();
	}
}

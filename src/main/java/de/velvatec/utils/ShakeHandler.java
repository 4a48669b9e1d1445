/*
 * Callback that ShakeDetector calls once for each shake it detects.
 */
package de.velvatec.utils;

public interface ShakeHandler
{
	public void onShake();
}

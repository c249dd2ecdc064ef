/* Stand-in for the maker's afc sleeper, which can't be had. */
package com.ixdaria.afc.util;

/**
 * Sleeps the current thread
 */
public class Sleeper
{
	public void sleep(long millis) throws InterruptedException
	{
		Thread.sleep(millis);
	}
}

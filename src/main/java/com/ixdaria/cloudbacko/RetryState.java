package com.ixdaria.cloudbacko;

import com.ixdaria.afc.vmware.attrib.VmEntityConfig;

import lombok.Setter;

/**
 * Tracks the wait for a VM to be ready
 */
public class RetryState
{
	public static final int RETRY_LIMIT = 3;
	public static final long RETRY_INTERVAL = 10000L;

	private final VmEntityConfig vmc;
	private final long deadline;
	private long lastNotice;
	private int tries;
	@Setter
	private int retryLimit;
	@Setter
	private long retryInterval;

	public RetryState(VmEntityConfig vmc, long timeoutMillis)
	{
		this.vmc = vmc;
		lastNotice = System.currentTimeMillis();
		deadline = lastNotice + timeoutMillis;
	}

	/**
	 * Tells if the retry interval has passed since the last notice; counts a try when it has
	 */
	public boolean shouldNotify()
	{
		long now = System.currentTimeMillis();
		if (now - lastNotice < retryInterval)
		{
			return false;
		}
		lastNotice = now;
		tries++;
		return true;
	}

	public boolean isTimedOut()
	{
		return System.currentTimeMillis() >= deadline || (retryLimit > 0 && tries >= retryLimit);
	}

	public String getWaitInfo()
	{
		return vmc.getName() + " (" + Math.max(0L, (deadline - System.currentTimeMillis()) / 1000L) + "s left)";
	}
}

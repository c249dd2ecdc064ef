/* Stand-in for the maker's afc VDDK delta file, which can't be had. */
package com.ixdaria.afc.vmware.vddk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A delta disk ("name-000001.vmdk") and its place in the chain
 */
public class VddkDeltaFile
{
	private static final Pattern DELTA_NAME = Pattern.compile(".*-(\\d{6})\\.vmdk");

	private final int place;
	private final Object item;

	private VddkDeltaFile(int place, Object item)
	{
		this.place = place;
		this.item = item;
	}

	/**
	 * Makes a delta of a file name, or null when the name is not a delta's
	 */
	public static VddkDeltaFile create(String name, Object item)
	{
		Matcher m = DELTA_NAME.matcher(name);
		return m.matches() ? new VddkDeltaFile(Integer.parseInt(m.group(1)), item) : null;
	}

	/**
	 * Gets the items in chain order, or null when a place repeats or is skipped
	 */
	public static Object[] sortChain(ArrayList<VddkDeltaFile> deltas)
	{
		ArrayList<VddkDeltaFile> chain = new ArrayList<VddkDeltaFile>(deltas);
		chain.sort(Comparator.comparingInt(d -> d.place));

		Object[] items = new Object[chain.size()];
		for (int i = 0; i < items.length; i++)
		{
			if (chain.get(i).place != i + 1)
			{
				return null;
			}
			items[i] = chain.get(i).item;
		}
		return items;
	}
}

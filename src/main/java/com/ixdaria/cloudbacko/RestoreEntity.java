package com.ixdaria.cloudbacko;

import com.ixdaria.afc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * A node of the inventory tree to restore
 */
public class RestoreEntity
{
	private final Map<String, RestoreEntity> children = new LinkedHashMap<String, RestoreEntity>();
	@Getter
	private RestoreItem restoreItem;

	/**
	 * Builds the tree of the items by their inventory paths; the root holds no item
	 */
	public static RestoreEntity buildTree(ArrayList<RestoreItem> items)
	{
		RestoreEntity root = new RestoreEntity();
		for (RestoreItem item : items)
		{
			RestoreEntity node = root;
			for (String name : StringUtil.split(item.config.getPath(), "/"))
			{
				node = node.children.computeIfAbsent(name, n -> new RestoreEntity());
			}
			node.restoreItem = item;
		}
		return root;
	}

	public Collection<RestoreEntity> getChildren()
	{
		return children.values();
	}
}

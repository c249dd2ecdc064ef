package com.ixdaria.cloudbacko;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Where a VM is restored to instead of its original place: a datastore name and inventory paths
 */
@Getter
@ToString
@AllArgsConstructor
public class AlternateLocation
{
	private final String datastore;
	private final String hostFolder;
	private final String host;
	private final String resourcePool;
	private final String vmFolder;
}

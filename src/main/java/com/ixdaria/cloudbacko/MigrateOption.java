package com.ixdaria.cloudbacko;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Which Run Direct session to migrate, and how
 */
@Getter
@AllArgsConstructor
public class MigrateOption
{
	private final String sessionId;
	private final boolean powerOnAfterMigrate;
}

/*
 * Mutable settings for starting Run Direct sessions, with Lombok getters, setters and toString.
 * The two lists of files to delete are final, so Lombok generates no setter for them and callers
 * fill them through their getters.
 */
package com.ixdaria.cloudbacko;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * How Run Direct sessions are started
 */
@Getter
@Setter
@ToString
public class RunDirectOption
{
	private String startMode;
	private String networkMode;
	private String diskMode;
	/** "off" leaves the VM powered off */
	private String powerMode;
	private String hostName;
	private String datastoreName;
	private String folderName;
	private String resourcePoolName;
	private boolean powerOnAfterMigrate;
	private boolean migrateAfterStart;
	private final ArrayList<String> filesToDelete = new ArrayList<String>();
	private final ArrayList<String> vddkFilesToDelete = new ArrayList<String>();
}

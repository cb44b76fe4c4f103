/*
 * Pairs a firmware version with a path string; both references are final once constructed.
 */
package com.veldanex.bunny.model;

public class FirmwareUpgrade {
	public final FirmwareVersion version;
	public final String path;
	
	public FirmwareUpgrade(FirmwareVersion version, String path){
		this.version = version;
		this.path = path;
	}
}

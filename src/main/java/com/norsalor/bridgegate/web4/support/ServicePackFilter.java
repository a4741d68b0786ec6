package com.norsalor.bridgegate.web4.support;

import java.io.File;
import java.io.FileFilter;

/**
 * Picks the files of the servicepack directory that the support pages list: the service pack
 * zips (bridgegateSP_2.3.1_240115.zip) and the external jar zips (external*.zip). Directories
 * (such as tmp) and other files are left out.
 */
public class ServicePackFilter implements FileFilter {

	// the name part every service pack zip has (as ServicePack reads it)
	private static final String SERVICE_PACK_PREFIX = "bridgegateSP";

	public boolean accept(File file) {
		if (file == null || !file.isFile()) {
			return false;
		}
		String name = file.getName();
		if (!name.toLowerCase().endsWith(".zip")) {
			return false;
		}
		return name.startsWith("external") || name.contains(SERVICE_PACK_PREFIX);
	}
}

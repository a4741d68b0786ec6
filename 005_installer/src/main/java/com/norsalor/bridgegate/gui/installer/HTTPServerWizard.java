/*
 * Declares setters for the old and new ports, a port change that reports success, and install and
 * cancel actions.
 */
package com.norsalor.bridgegate.gui.installer;

public interface HTTPServerWizard
{
	public void setOldPort(String oldPort);
	public void setHttpPort(String newPort);
	public boolean modifyHTTPPort(String oldPort, String newPort);
	public void performInstall();
	public void cancelInstall();
}

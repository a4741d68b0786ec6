package com.norsalor.bridgegate.gui.installer;

public enum InstallAction
{
	/**
	 * The installer should continue
	 */
	CONTINUE, 
	
	/**
	 * The installer should retry
	 */
	RETRY, 
	
	/**
	 * The installer should abort at this point
	 */
	ABORT

}

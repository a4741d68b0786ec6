package com.norsalor.bridgegate.compressor;

/**
 * The RAR compressor, which runs the rar program; its settings live in the "RAR" section of the
 * compression settings (RAR_SOFTWARE_PATH, SOFTWARE_PATH_RELATIVE).
 */
public class RARCompressor
{
	/** Where the rar program is found when no setting names it. */
	public static final String DEFAULT_RAR_EXE = System.getProperty("os.name", "").toUpperCase().contains("WINDOWS")
			? "C:\\Program Files\\WinRAR\\Rar.exe"
			: "/usr/bin/rar";

	private RARCompressor()
	{
	}
}

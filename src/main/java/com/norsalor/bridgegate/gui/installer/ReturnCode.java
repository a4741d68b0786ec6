package com.norsalor.bridgegate.gui.installer;

/**
 * The exit codes with which the installer stops on an error it cannot go on from.
 */
public enum ReturnCode {
	ERROR_EXPANDING_DATA(2);

	private final int code;

	ReturnCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}

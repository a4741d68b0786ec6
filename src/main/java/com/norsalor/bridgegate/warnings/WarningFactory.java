package com.norsalor.bridgegate.warnings;

import com.norsalor.bridgegate.localization.LocalizedText;

/**
 * Creates warnings by number; the text of warning N is the localized text of the key
 * "WARNING_N".
 */
public class WarningFactory {

	public static final String KEY_PREFIX = "WARNING_";

	public Warning createWarning(int code, int severity, String name, String groupName) {
		return new Warning(code, severity, name, groupName,
				LocalizedText.getLocalizedString(KEY_PREFIX + code));
	}
}

package com.norsalor.bridgegate.gui.installer;

import java.util.Map;

/**
 * The automatic upgrade of a 10.x installation: its steps (backup, new files, restored
 * configuration and data) are those of the current upgrade.
 */
public class Upgrade10xWizard extends Upgrade11xWizard {

	public Upgrade10xWizard(Map<String, String> props) {
		super(props);
	}
}

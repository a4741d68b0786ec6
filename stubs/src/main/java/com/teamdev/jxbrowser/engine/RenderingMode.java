// Stand-in for the JxBrowser engine API (commercial, not on Maven Central): how the engine draws pages.
package com.teamdev.jxbrowser.engine;

public enum RenderingMode {
	HARDWARE_ACCELERATED,
	OFF_SCREEN
}

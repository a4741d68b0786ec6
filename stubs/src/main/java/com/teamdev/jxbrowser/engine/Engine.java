// Stand-in for the JxBrowser engine API (commercial, not on Maven Central): makes browsers and closes them with itself.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;

import java.util.ArrayList;
import java.util.List;

public final class Engine {

	private final EngineOptions options;
	private final List<Browser> browsers = new ArrayList<>();
	private boolean closed = false;

	private Engine(EngineOptions options) {
		this.options = options;
	}

	/**
	 * Starts no Chromium process, unlike JxBrowser's newInstance, which launches one; the options
	 * are only kept.
	 */
	public static Engine newInstance(EngineOptions options) {
		return new Engine(options);
	}

	public synchronized Browser newBrowser() {
		if (closed) {
			throw new IllegalStateException("The engine is closed");
		}
		Browser browser = new Browser(this);
		browsers.add(browser);
		return browser;
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	public synchronized void close() {
		for (Browser browser : new ArrayList<>(browsers)) {
			browser.close();
		}
		browsers.clear();
		closed = true;
	}
}

// Stand-in for the JxBrowser navigation API (commercial, not on Maven Central): loads a URL in its browser.
package com.teamdev.jxbrowser.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Navigation {

	private String url = "about:blank";
	private final List<Consumer<String>> loadListeners = new ArrayList<>();

	public synchronized void loadUrl(String url) {
		this.url = url;
		for (Consumer<String> listener : new ArrayList<>(loadListeners)) {
			listener.accept(url);
		}
	}

	public synchronized String currentUrl() {
		return url;
	}

	/** Called with each URL loaded; the view that shows the browser uses it. */
	public synchronized void addLoadListener(Consumer<String> listener) {
		loadListeners.add(listener);
	}
}

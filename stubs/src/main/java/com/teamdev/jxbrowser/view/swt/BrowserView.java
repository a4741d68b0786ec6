// Stand-in for the JxBrowser SWT view (commercial, not on Maven Central): shows the browser's page in an SWT browser widget.
package com.teamdev.jxbrowser.view.swt;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.js.ConsoleMessage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public final class BrowserView extends Composite {

	private final Browser browser;
	private final org.eclipse.swt.browser.Browser page;

	private BrowserView(Composite parent, Browser browser) {
		super(parent, SWT.NONE);
		this.browser = browser;
		setLayout(new FillLayout());
		page = new org.eclipse.swt.browser.Browser(this, SWT.NONE);
		// The page's console messages reach the browser's observers through a function the page calls.
		new BrowserFunction(page, "jxConsoleMessage") {
			@Override
			public Object function(Object[] arguments) {
				String level = String.valueOf(arguments[0]);
				ConsoleMessage.ConsoleMessageLevel messageLevel = "error".equals(level)
						? ConsoleMessage.ConsoleMessageLevel.LEVEL_ERROR
						: "warn".equals(level) ? ConsoleMessage.ConsoleMessageLevel.LEVEL_WARNING
								: ConsoleMessage.ConsoleMessageLevel.LEVEL_INFO;
				browser.fire(new ConsoleMessageReceived(new ConsoleMessage(messageLevel, String.valueOf(arguments[1]))));
				return null;
			}
		};
		page.addProgressListener(ProgressListener.completedAdapter(event -> page.execute(
				"['log','info','warn','error'].forEach(function(l){var o=console[l];"
						+ "console[l]=function(){jxConsoleMessage(l,Array.prototype.join.call(arguments,' '));"
						+ "return o.apply(console,arguments);};});")));
		page.setUrl(browser.navigation().currentUrl());
		// the display is kept: a browser may load or close after this view is gone
		Display display = getDisplay();
		browser.navigation().addLoadListener(url -> display.asyncExec(() -> {
			if (!page.isDisposed()) {
				page.setUrl(url);
			}
		}));
		browser.addCloseListener(() -> display.asyncExec(() -> {
			if (!isDisposed()) {
				dispose();
			}
		}));
	}

	public static BrowserView newInstance(Composite parent, Browser browser) {
		return new BrowserView(parent, browser);
	}
}

// Stand-in for the JxBrowser browser API (commercial, not on Maven Central): holds the page's URL and its observers; a BrowserView shows it.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Event;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.navigation.Navigation;

import java.util.ArrayList;
import java.util.List;

public class Browser {

	private final Engine engine;
	private final Navigation navigation = new Navigation();
	private final List<Registration<?>> observers = new ArrayList<>();
	private final List<Runnable> closeListeners = new ArrayList<>();
	private boolean closed = false;

	public Browser(Engine engine) {
		this.engine = engine;
	}

	public Navigation navigation() {
		return navigation;
	}

	/**
	 * Observers stay until close clears them and nothing removes one, unlike JxBrowser, where on
	 * returns a Subscription that can be unsubscribed.
	 */
	public synchronized <E extends Event> void on(Class<E> eventClass, Observer<E> observer) {
		observers.add(new Registration<>(eventClass, observer));
	}

	/** Hands the event to every observer of its type. */
	public void fire(Event event) {
		List<Registration<?>> current;
		synchronized (this) {
			current = new ArrayList<>(observers);
		}
		for (Registration<?> registration : current) {
			registration.deliver(event);
		}
	}

	public synchronized void addCloseListener(Runnable listener) {
		closeListeners.add(listener);
	}

	public void close() {
		List<Runnable> listeners;
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			observers.clear();
			listeners = new ArrayList<>(closeListeners);
		}
		for (Runnable listener : listeners) {
			listener.run();
		}
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	private static final class Registration<E extends Event> {
		final Class<E> eventClass;
		final Observer<E> observer;

		Registration(Class<E> eventClass, Observer<E> observer) {
			this.eventClass = eventClass;
			this.observer = observer;
		}

		void deliver(Event event) {
			if (eventClass.isInstance(event)) {
				observer.on(eventClass.cast(event));
			}
		}
	}
}

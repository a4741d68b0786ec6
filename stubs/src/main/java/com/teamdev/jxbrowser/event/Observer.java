// Stand-in for the JxBrowser event API (commercial, not on Maven Central): receives the events of one type.
package com.teamdev.jxbrowser.event;

@FunctionalInterface
public interface Observer<E extends Event> {
	void on(E event);
}

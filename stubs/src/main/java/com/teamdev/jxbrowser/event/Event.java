// Stand-in for the JxBrowser event API (commercial, not on Maven Central): an event a browser sends.
package com.teamdev.jxbrowser.event;

public interface Event {
}

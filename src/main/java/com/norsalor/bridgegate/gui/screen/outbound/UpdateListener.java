package com.norsalor.bridgegate.gui.screen.outbound;

/**
 * Told when a value edited on a screen changes, with the value before and after.
 */
public interface UpdateListener<T>
{
	void valueChanged(T oldValue, T newValue);
}

package com.norsalor.bridgegate.gui.screen.outbound.datasource;

import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.gui.screen.outbound.UpdateListener;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.widgets.BridgeGateComposite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits the mapping of one kind of source (inbound data, an outbound item, system data, ...).
 * A subclass creates its widgets from the initial mapping (init), lays them out, and publishes the
 * mapping it shows whenever the user changes it; listeners get the mapping before and after.
 */
public abstract class SourceMappingComposite<T extends MappingData> extends BridgeGateComposite
{
	private final List<UpdateListener<Option<MappingData>>> listeners = new ArrayList<UpdateListener<Option<MappingData>>>();
	private Option<MappingData> lastPublished;

	protected SourceMappingComposite(Composite parent)
	{
		super(parent, SWT.NONE);
	}

	/**
	 * Creates and lays out the widgets for the initial mapping.
	 */
	protected void init(Option<T> initial)
	{
		createWidgets(initial);
		layoutWidgets();
		lastPublished = getMappingData();
	}

	protected abstract void createWidgets(Option<T> initial);

	public abstract void layoutWidgets();

	/**
	 * The mapping the widgets show now; None when they show none.
	 */
	public abstract Option<MappingData> getMappingData();

	public void addUpdateListener(UpdateListener<Option<MappingData>> listener)
	{
		listeners.add(listener);
	}

	public void removeUpdateListener(UpdateListener<Option<MappingData>> listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Tells the listeners the mapping changed to newValue.
	 */
	protected void publish(Option<MappingData> newValue)
	{
		Option<MappingData> oldValue = lastPublished;
		lastPublished = newValue;
		for (UpdateListener<Option<MappingData>> listener : new ArrayList<UpdateListener<Option<MappingData>>>(listeners))
		{
			listener.valueChanged(oldValue, newValue);
		}
	}
}

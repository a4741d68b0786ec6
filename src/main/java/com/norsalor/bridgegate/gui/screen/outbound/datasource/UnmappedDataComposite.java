/*
 * Shows a single label saying the item is not mapped, and always reports None as its mapping;
 * nothing in this class calls publish, so listeners hear nothing from it.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource;

import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The source "not mapped": the item takes no value from anywhere, and the composite says so.
 */
public class UnmappedDataComposite extends SourceMappingComposite<MappingData>
{
	private Label lblUnmapped;

	public UnmappedDataComposite(Composite parent)
	{
		super(parent);
		// createWidgets ignores the initial mapping, so None is all there is to pass.
		init(None.<MappingData>of());
	}

	@Override
	protected void createWidgets(Option<MappingData> initial)
	{
		lblUnmapped = createLabel("LBL_NOT_MAPPED");
	}

	@Override
	public void layoutWidgets()
	{
		lblUnmapped.setLayoutData(getPosition(0, 10, -10));
		layout(true);
	}

	@Override
	public Option<MappingData> getMappingData()
	{
		return None.of();
	}
}

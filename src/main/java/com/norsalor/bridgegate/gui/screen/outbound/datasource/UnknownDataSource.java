/*
 * Shows one label that names a kind of source with no editor, and reports no mapping. The name is
 * stored before init is called because createWidgets, which init runs first, reads it into the
 * label.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource;

import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A kind of source this screen has no editor for: the composite names it, and maps nothing.
 */
public class UnknownDataSource<T extends MappingData> extends SourceMappingComposite<T>
{
	private final String name;
	private Label lblName;

	public UnknownDataSource(Composite parent, String name)
	{
		super(parent);
		this.name = name;
		init(None.<T>of());
	}

	@Override
	protected void createWidgets(Option<T> initial)
	{
		lblName = createLabel("LBL_UNKNOWN_DATA_SOURCE");
		// Appends the stored name to the localized label text; for a name X the label reads the
		// localized text, then ": X".
		lblName.setText(lblName.getText() + ": " + name);
	}

	@Override
	public void layoutWidgets()
	{
		lblName.setLayoutData(getPosition(0, 10, -10));
		layout(true);
	}

	@Override
	public Option<MappingData> getMappingData()
	{
		// Fixed at None, so the value init records as last published is None and nothing in this
		// class publishes.
		return None.of();
	}
}

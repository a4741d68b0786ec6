/*
 * Lets the user pick an outbound item record type in a read-only combo and shows the matching
 * child source below it: a PluginDataSource for PLUGIN, otherwise an OutboundItemDataSource. The
 * mapping reported is the child's, and each child update is republished to this composite's own
 * listeners. A type change disposes the old child, builds a blank one, lays everything out again,
 * and then publishes the new child's mapping.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.outbound;

import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.gui.screen.outbound.UpdateListener;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.OutboundMappingData;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.gui.widgets.LocalizedCombo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A source from an item of the outbound template: the kind of item (the outbound item record
 * types: CUSTOM_DB_FIELD, PLUGIN, SEQUENCE, VARIABLE, VARIABLE_COLLECTION) and below it the
 * source of that kind, whose changes it passes on.
 */
public class OutboundDataSourceComposite extends SourceMappingComposite<OutboundMappingData>
{
	private Label lblRecordType;
	private LocalizedCombo cmbRecordType;
	/**
	 * Swapped on each type change; getMappingData and layoutWidgets use whichever child is
	 * current, so both need createWidgets to have built one.
	 */
	private OutboundItemDataSource itemSource;

	public OutboundDataSourceComposite(final Composite parent, final Option<OutboundMappingData> initial)
	{
		super(parent);
		init(initial);
	}

	@Override
	protected void createWidgets(final Option<OutboundMappingData> initial)
	{
		lblRecordType = createLabel("LBL_RECORD_TYPE");
		cmbRecordType = new LocalizedCombo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (String recordType : OutboundTemplateMaintenance.getOutboundItemList())
		{
			cmbRecordType.add(recordType);
		}
		// With no initial mapping, the first type in the outbound item list is preselected.
		String recordType = initial.isSome() ? initial.get().getRecordType() : OutboundTemplateMaintenance.getOutboundItemList().get(0);
		cmbRecordType.selectKey(recordType);
		showItemSource(cmbRecordType.getKey(), initial);
		cmbRecordType.addListener(SWT.Selection, event -> {
			// A newly chosen type starts blank, even when the user switches back to the initial
			// mapping's type.
			showItemSource(cmbRecordType.getKey(), None.<OutboundMappingData>of());
			layoutWidgets();
			publish(getMappingData());
		});
		Utils.changeStyles(lblRecordType);
		Utils.changeStyles(cmbRecordType);
	}

	/**
	 * Replaces the source below the combo by one of the record type, showing the initial mapping
	 * when it is of that type.
	 */
	private void showItemSource(final String recordType, final Option<OutboundMappingData> initial)
	{
		if (itemSource != null)
		{
			itemSource.dispose();
		}
		// Keeps the initial mapping only when its record type equals the chosen one; an initial
		// VARIABLE mapping shows for VARIABLE but is dropped for SEQUENCE, and a null type keeps
		// nothing.
		final Option<OutboundMappingData> ofType = initial.filter(data -> recordType != null && recordType.equals(data.getRecordType()));
		itemSource = "PLUGIN".equals(recordType) ? new PluginDataSource(this, ofType)
				: new OutboundItemDataSource(this, recordType, ofType);
		itemSource.addUpdateListener(new UpdateListener<Option<MappingData>>()
		{
			@Override
			public void valueChanged(final Option<MappingData> oldValue, final Option<MappingData> newValue)
			{
				// Only the new value is forwarded; this composite's publish supplies its own last
				// published value as the old one.
				publish(newValue);
			}
		});
		Utils.changeStyles(itemSource);
	}

	public OutboundItemDataSource getItemSource()
	{
		return itemSource;
	}

	@Override
	public Option<MappingData> getMappingData()
	{
		return itemSource.getMappingData().flatMap(Functions.to(MappingData.class));
	}

	@Override
	public void layoutWidgets()
	{
		lblRecordType.setLayoutData(getPosition(0, 10));
		cmbRecordType.setLayoutData(getPosition(0, 145, -10));
		final FormData data = new FormData();
		// Places the child below the combo, with row spacing, across the full width and with no
		// margins.
		data.top = new FormAttachment(cmbRecordType, ROW_SPACING);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		itemSource.setLayoutData(data);
		layout(true);
	}
}

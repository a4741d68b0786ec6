package com.norsalor.bridgegate.gui.screen.outbound.datasource.outbound;

import com.google.common.collect.Lists;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.screen.outbound.DataProvider;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.LegacyMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.OutboundMappingData;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;

/**
 * An outbound item source of one record type (VARIABLE, SEQUENCE, ...): the name of the item,
 * picked from those the outbound template has of that type. A subclass adds what its type needs
 * more (the plugin of a PLUGIN source).
 */
public class OutboundItemDataSource extends SourceMappingComposite<OutboundMappingData>
{
	protected final String recordType;
	protected Label lblSourceName;
	protected Combo cmbSourceName;

	public OutboundItemDataSource(final OutboundDataSourceComposite parent, final String recordType,
			final Option<OutboundMappingData> initial)
	{
		super(parent);
		this.recordType = recordType;
		init(initial);
	}

	public String getRecordType()
	{
		return recordType;
	}

	/**
	 * The source name combo: a localized "SELECT" entry at index 0 means nothing is chosen.
	 */
	@Override
	protected void createWidgets(final Option<OutboundMappingData> initial)
	{
		lblSourceName = createLabel("LBL_SOURCE_NAME");
		final List<String> names = Lists.newArrayList(LocalizedText.getLocalizedString("SELECT"));
		names.addAll(DataProvider.getMapNamesForRecordType(recordType, false, null));
		cmbSourceName = createCombo(names, initial.flatMap(LegacyMappingData.sourceName()));
		cmbSourceName.addListener(org.eclipse.swt.SWT.Selection, event -> publish(getMappingData()));
		Utils.changeStyles(lblSourceName);
		Utils.changeStyles(cmbSourceName);
	}

	/**
	 * The item chosen; None while the combo shows "SELECT".
	 */
	@Override
	public Option<MappingData> getMappingData()
	{
		if (cmbSourceName.getSelectionIndex() <= 0)
		{
			return None.of();
		}
		return Some.<MappingData>of(new OutboundMappingData(recordType, cmbSourceName.getText()));
	}

	@Override
	public void layoutWidgets()
	{
		lblSourceName.setLayoutData(getPosition(0, 10));
		cmbSourceName.setLayoutData(getPosition(0, 145, -10));
		layout(true);
	}
}

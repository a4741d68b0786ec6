/*
 * Edits a source taken from system data with two combos: a read-only combo of kinds from the
 * outbound template maintenance list and an editable combo of the names of the chosen kind.
 * Changing the kind refills the name list and drops the chosen name. A selection in either combo,
 * or an edit of the name, publishes what getMappingData builds from the two combos at that moment.
 * layoutWidgets puts the name row below the kind row.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.system;

import com.google.common.collect.Lists;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.screen.outbound.DataProvider;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.LegacyMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingData;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.gui.widgets.LocalizedCombo;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A source from the data the system provides: the kind of system data (SYSTEM_DATA,
 * SESSION_DATA, ACCOUNT_KEYS, LOOP_COUNT, ...) and the name within it.
 */
public class SystemDataSourceComposite<T extends SystemMappingData> extends SourceMappingComposite<T>
{
	private Label lblRecordType;
	private LocalizedCombo cmbRecordType;
	private Label lblSourceName;
	private Combo cmbSourceName;

	public SystemDataSourceComposite(Composite parent, Option<T> initial)
	{
		super(parent);
		init(initial);
	}

	@Override
	protected void createWidgets(Option<T> initial)
	{
		lblRecordType = createLabel("LBL_RECORD_TYPE");
		cmbRecordType = new LocalizedCombo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (String recordType : OutboundTemplateMaintenance.getSystemItemList())
		{
			cmbRecordType.add(recordType);
		}
		// The kind must be selected before fillSourceNames runs, because fillSourceNames reads the
		// kind's key to look up the names.
		cmbRecordType.selectKey(initial.isSome() ? initial.get().getRecordType() : "SYSTEM_DATA");
		lblSourceName = createLabel("LBL_SOURCE_NAME");
		// The name combo is not read-only, so a name the list lacks can be typed or shown as text.
		cmbSourceName = new Combo(this, SWT.DROP_DOWN);
		fillSourceNames(initial.flatMap(LegacyMappingData.sourceName()));
		cmbRecordType.addListener(SWT.Selection, event -> {
			// None.STRING resets the name to "SELECT" because a name chosen under the old kind may
			// not exist under the new one.
			fillSourceNames(None.STRING);
			publish(getMappingData());
		});
		cmbSourceName.addListener(SWT.Selection, event -> publish(getMappingData()));
		// Modify reports names typed by hand, which give no Selection event.
		cmbSourceName.addListener(SWT.Modify, event -> publish(getMappingData()));
		Utils.changeStyles(this);
	}

	/**
	 * The names of the chosen kind, "SELECT" first; a name the list lacks (a session variable,
	 * ...) is shown as typed.
	 */
	private void fillSourceNames(Option<String> selected)
	{
		List<String> names = Lists.newArrayList(LocalizedText.getLocalizedString("SELECT"));
		names.addAll(DataProvider.getMapNamesForRecordType(cmbRecordType.getKey(), false, null));
		cmbSourceName.setItems(names.toArray(new String[names.size()]));
		// Index 0 stays selected when no name was given.
		cmbSourceName.select(0);
		// The loop body runs only for the value a Some holds.
		for (String name : selected)
		{
			if (names.contains(name))
			{
				cmbSourceName.select(names.indexOf(name));
			}
			else
			{
				// A name missing from the list is shown as text and is not added to the items,
				// e.g. a session variable name under SESSION_DATA.
				cmbSourceName.setText(name);
			}
		}
	}

	/**
	 * The kind and name chosen; None while the name shows "SELECT" or nothing.
	 */
	@Override
	public Option<MappingData> getMappingData()
	{
		String name = cmbSourceName.getText();
		// The check reads the text, not the index, because a typed name has no index; an empty
		// text or the localized "SELECT" both give None.
		if (cmbRecordType.getKey() == null || name.length() == 0 || name.equals(LocalizedText.getLocalizedString("SELECT")))
		{
			return None.of();
		}
		return Some.<MappingData>of(new SystemMappingData(cmbRecordType.getKey(), name));
	}

	@Override
	public void layoutWidgets()
	{
		lblRecordType.setLayoutData(getPosition(0, 10));
		cmbRecordType.setLayoutData(getPosition(0, 145, -10));
		// The name row is positioned against the kind combo, so it sits below it with the same
		// offsets.
		lblSourceName.setLayoutData(getPosition(cmbRecordType, 10));
		cmbSourceName.setLayoutData(getPosition(cmbRecordType, 145, -10));
		layout(true);
	}
}

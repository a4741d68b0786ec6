/*
 * Supplies an outbound data-source panel with two combos, a plugin and a source name, where the
 * source-name choices depend on the selected plugin. Both lists begin with a localized SELECT
 * entry that acts as a placeholder. Choosing a plugin rebuilds the source-name list from
 * DataProvider and reselects the initial source name, and any change in either combo publishes a
 * new PluginMappingData built from the current combo texts.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.outbound;

import com.google.common.collect.Lists;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.gui.screen.outbound.DataProvider;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.LegacyMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.OutboundMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.PluginMappingData;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.List;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;

public class PluginDataSource extends OutboundItemDataSource {

	private Combo cmbPlugin;
	private Label lblPlugin;

	public PluginDataSource(final OutboundDataSourceComposite parent, final Option<OutboundMappingData> initial) {
		super(parent, "PLUGIN", initial);
	}

	@Override
	protected void createWidgets(final Option<OutboundMappingData> initial) {

		// Present only when the initial mapping is a PluginMappingData; otherwise both combos
		// begin with no preset value.
		final Option<PluginMappingData> real = initial.flatMap(Functions.to(PluginMappingData.class));

		lblPlugin = createLabel("LBL_PLUGIN_NAME");

		final List<String> options = Lists.newArrayList(LocalizedText.getLocalizedString("SELECT"));
		options.addAll(getPluginNames());
		// cmbPlugin must exist before getPluginMapNames runs below, since that method reads its
		// text.
		cmbPlugin = createCombo(options, real.flatMap(PluginMappingData.plugin()));

		lblSourceName = createLabel("LBL_SOURCE_NAME");

		final List<String> pluginMapNames = Lists.newArrayList(LocalizedText.getLocalizedString("SELECT"));
		pluginMapNames.addAll(getPluginMapNames());
		cmbSourceName = createCombo(pluginMapNames, real.flatMap(LegacyMappingData.sourceName()));
		cmbSourceName.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				publish(getMappingData());
			};
		});
		cmbSourceName.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent modifyEvent) {
				publish(getMappingData());
			}
		});

		cmbPlugin.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				try {
					cmbSourceName.removeAll();

					// The default comes from the initial mapping, not the previous selection, so
					// switching plugins reselects the originally mapped source name when the new
					// list contains it.
					final Option<String> defaultValue = real.flatMap(LegacyMappingData.sourceName());
					final List<String> values = Lists.newArrayList(LocalizedText.getLocalizedString("SELECT"));
					values.addAll(getPluginMapNames());

					for (final String s : values) {
						cmbSourceName.add(s);
					}

					int selectIndex = 0;
					for (final String value : defaultValue) {
						selectIndex = cmbSourceName.indexOf(value);
						// indexOf returns -1 when the name is missing, and the selection then
						// falls back to index 0, the SELECT placeholder.
						if (selectIndex == -1) {
							selectIndex = 0;
						}
					}

					cmbSourceName.select(selectIndex);

				} catch (final Exception ex) {
					// A failure while refilling is only printed; layout and publishing below still
					// run.
					ex.printStackTrace();
				}
				layoutWidgets();
				publish(getMappingData());
			};
		});

		Utils.changeStyles(lblPlugin);
		Utils.changeStyles(cmbPlugin);
		Utils.changeStyles(lblSourceName);
		Utils.changeStyles(cmbSourceName);
	}

	@Override
	public Option<MappingData> getMappingData() {
		// Always Some, even when a combo still shows the SELECT placeholder, because the raw combo
		// texts are stored unchanged.
		return Some.of(
			new PluginMappingData(
				cmbPlugin.getText(),
				cmbSourceName.getText()))
			.flatMap(Functions.to(MappingData.class));
	}

	@Override
	public void layoutWidgets() {
		this.lblPlugin.setLayoutData(getPosition(0, 10));
		this.cmbPlugin.setLayoutData(getPosition(0, 145, -10));

		// The source-name row is positioned relative to the plugin label, which places it below
		// the plugin row.
		this.lblSourceName.setLayoutData(getPosition(lblPlugin, 10));
		this.cmbSourceName.setLayoutData(getPosition(lblPlugin, 145, -10));

		this.layout(true);
	}

	List<String> getPluginNames() {
		return DataProvider.getMapNamesForRecordType("PLUGIN", true, null);
	}

	List<String> getPluginMapNames() {
		String cmbPluginText = cmbPlugin.getText();
		// The placeholder and empty-combo texts mean no plugin has been chosen, so null is passed
		// to DataProvider instead of a plugin name.
		if (cmbPluginText.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || cmbPluginText.equals(LocalizedText.getLocalizedString("SELECT"))) {
			cmbPluginText = null;
		}

		return DataProvider.getMapNamesForRecordType("PLUGIN", false, cmbPluginText);

	}
}

package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The template properties tab of the inbound template screen: the settings of the template
 * opened (file type, delimiters, header and trailer record types, ...) as its template header
 * holds them.
 */
public class TemplatePropertiesScreen
{
	Table table;

	public TemplatePropertiesScreen(TabFolder tabFolder, TabItem tabItem)
	{
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new FillLayout());
		tabItem.setControl(composite);
		table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		new TableColumn(table, SWT.LEFT).setText(LocalizedText.getLocalizedString("LBL_NAME"));
		new TableColumn(table, SWT.LEFT).setText(LocalizedText.getLocalizedString("LBL_VALUE"));
	}

	/**
	 * Lists the template header of the template (none for null).
	 */
	public void populate(InboundTemplateMaintenance itMaint)
	{
		table.removeAll();
		Map<String, Object> header = (itMaint == null) ? null : itMaint.getTemplateHeader();
		if (header != null)
		{
			for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(header).entrySet())
			{
				TableItem row = new TableItem(table, SWT.NONE);
				row.setText(new String[] { entry.getKey(), String.valueOf(entry.getValue()) });
			}
		}
		for (TableColumn column : table.getColumns())
		{
			column.pack();
		}
	}
}

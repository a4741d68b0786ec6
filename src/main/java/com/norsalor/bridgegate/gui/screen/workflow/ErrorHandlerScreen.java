/*
 * Builds a read-only table inside a new composite attached to the given tab item, with three
 * fixed-width columns. It reads WorkflowController.selectedWorkflow once, during construction, so
 * later selection changes are not reflected. Rows follow the iteration order of the workflow's
 * error handler map.
 */
package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The error handling tab of the workflow screen: the error handlers of the selected workflow (the
 * destinations its errors are sent to), each with its adapter type and outbound template.
 */
public class ErrorHandlerScreen
{
	Table table;

	public ErrorHandlerScreen(TabFolder tabFolder, TabItem tabItem)
	{
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new FillLayout());
		tabItem.setControl(composite);
		table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] columns = { "LBL_NAME", "LBL_ADAPTER_TYPE", "LBL_TEMPLATE" };
		for (String column : columns)
		{
			TableColumn tableColumn = new TableColumn(table, SWT.NONE);
			tableColumn.setText(LocalizedText.getLocalizedString(column));
			tableColumn.setWidth(120);
		}
		// With no workflow selected, the table shows only its headers.
		Workflow workflow = WorkflowController.selectedWorkflow;
		if (workflow == null)
		{
			return;
		}
		for (Object value : workflow.getErrorHandlerMap().values())
		{
			OutboundTemplate errorHandler = (OutboundTemplate) value;
			Map attributes = errorHandler.getAdapterAttributeMap();
			TableItem item = new TableItem(table, SWT.NONE);
			// Missing attributes become empty cells rather than the text "null".
			item.setText(new String[] { valueOf(attributes.get("NAME")), valueOf(attributes.get("ADAPTER_TYPE")),
					valueOf(errorHandler.getTemplateFileName()) });
			// The row keeps its OutboundTemplate as its data.
			item.setData(errorHandler);
		}
	}

	private static String valueOf(Object value)
	{
		return (value != null) ? String.valueOf(value) : "";
	}
}

/*
 * Edits the sub-conditions of an outbound condition as table rows. Each new row takes its record
 * type and parent from a source composite, and its field name is typed or filled in by picking.
 * While the dialog is open, the data provider's outbound template may be swapped so the inbound
 * source tree shows the translate's inbound template. After the event loop ends, whichever button
 * closed it, the earlier template and tree selection are put back. Each row carries its Condition
 * as item data; saveFilter collects these and wraps two or more under one joining condition. The
 * nested source composite switches among source kinds, each built once through a cache.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.outbound.DataProvider;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound.InboundMappingData;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.gui.widgets.LocalizedCombo;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Text;

/**
 * The filter of an outbound condition of a translate: the conditions on mapped fields (RECORD_TYPE,
 * MAPNAME, PARENT, COMPARE, VALUE) that must hold for the outbound template to be written, joined
 * by AND or OR (CHILDOPERATOR; more than one are kept under one condition that joins them). A row
 * is added from the fields below the table, its record and field as picked in the source below
 * them (inbound data, system data). Done keeps the conditions in the outbound condition and marks
 * its button as set while there are any. The constructor returns when the dialog is closed.
 */
public class OutboundConditionFilterDialog
{
	/**
	 * These are the choices offered in the operator combo.
	 */
	static final String[] OPERATORS = { "AND", "OR" };

	Shell shell;
	OutboundCondition condition;
	Button btnConditionProps;
	Table table;
	Combo cmbOperator;
	Text txtMapName;
	Combo cmbCompare;
	Text txtValue;
	LocalizedCombo cmbSourceType;
	Mapping1DataSourceComposite source;

	public OutboundConditionFilterDialog(OutboundCondition oc, Button btnProps)
	{
		condition = oc;
		btnConditionProps = btnProps;
		Display display = (Display) Session.getAttribute("DISPLAY");
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(4, false));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString("BTN_OUT_COND_PROPS") + ": " + oc.getOutboundName());
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		data.heightHint = 180;
		table.setLayoutData(data);
		for (String column : new String[] { "LBL_FLD_NAME", "LBL_COMPARE", "LBL_VALUE", "LBL_RECORD_TYPE" })
		{
			TableColumn tableColumn = new TableColumn(table, SWT.NONE);
			tableColumn.setText(LocalizedText.getLocalizedString(column));
			tableColumn.setWidth(150);
		}
		// rows joined by an operator are kept under one condition (see saveFilter)
		Condition joining = (oc.getConditionList().size() == 1
				&& !((Condition) oc.getConditionList().get(0)).getConditionList().isEmpty()) ? (Condition) oc.getConditionList().get(0) : oc;
		// Worked case: if the condition holds exactly one child that itself has children (the
		// wrapper saveFilter makes for two or more rows), that child's children are listed. One
		// plain child, or several children, are listed directly.
		for (Object c : joining.getConditionList())
		{
			addRow((Condition) c);
		}

		txtMapName = new Text(shell, SWT.BORDER);
		txtMapName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		cmbCompare = new Combo(shell, SWT.READ_ONLY | SWT.BORDER);
		cmbCompare.setItems(Condition.COMPARE_TYPES);
		// The first compare type is preselected for the first row; the choice then stays between
		// adds.
		cmbCompare.select(0);
		txtValue = new Text(shell, SWT.BORDER);
		txtValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button btnAdd = new Button(shell, SWT.PUSH);
		btnAdd.setText(LocalizedText.getLocalizedString("BTN_ADD"));
		btnAdd.addListener(SWT.Selection, event -> {
			// A row needs a field name; a blank or space-only name is ignored and nothing is
			// added.
			if (txtMapName.getText().trim().length() > 0)
			{
				Condition child = new Condition();
				// When nothing is picked in the source, the loop body does not run and the new
				// row's record type and parent stay unset.
				for (MappingData picked : source.getMappingData())
				{
					child.setRecordType(picked.getRecordType());
					// Only an inbound pick carries a parent; a pick from any other source kind
					// sets the parent to null.
					child.setParentString(picked instanceof InboundMappingData ? ((InboundMappingData) picked).getParent() : null);
				}
				child.setMapName(txtMapName.getText().trim());
				child.setCompare(cmbCompare.getText());
				child.setCompareValue(txtValue.getText());
				addRow(child);
				// The name and value inputs are cleared after each add, while the compare choice
				// is kept.
				txtMapName.setText("");
				txtValue.setText("");
			}
		});

		new Label(shell, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_OPERATOR"));
		cmbOperator = new Combo(shell, SWT.READ_ONLY | SWT.BORDER);
		cmbOperator.setItems(OPERATORS);
		// OR is shown only when the stored operator is exactly "OR"; any other value, null
		// included, shows AND.
		cmbOperator.setText("OR".equals(joining.getChildOperator()) ? "OR" : "AND");
		Button btnRemove = new Button(shell, SWT.PUSH);
		btnRemove.setText(LocalizedText.getLocalizedString("BTN_REMOVE"));
		btnRemove.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		btnRemove.addListener(SWT.Selection, event -> {
			// With no row selected the index is -1 and nothing is removed.
			if (table.getSelectionIndex() >= 0)
			{
				table.remove(table.getSelectionIndex());
			}
		});

		// the inbound source is the inbound template (TEMPLATE at TEMPLATE_LOCATION) of the translate's
		// conditional template that holds the condition; the outbound screens' template is given back on closing
		OutboundTemplateMaintenance opened = DataProvider.getOutboundTemplateMaintenance();
		// The opened template and the selected tree item are captured before any swap, so they can
		// be restored after the event loop.
		TreeItem openedItem = DataProvider.getSelectedTreeItem();
		// With no selected workflow item, the loop has nothing to visit and the current template
		// stays in place.
		for (Object ct : WorkflowController.selectedWorkflowItem != null ? WorkflowController.selectedWorkflowItem.getCondTemplateList() : new ArrayList())
		{
			// Each conditional template that holds this condition installs a fresh template whose
			// DEPENDENCIES header names its template name. If several hold it, the last one set
			// wins.
			if (((ConditionalTemplate) ct).getOutboundConditions().contains(oc))
			{
				OutboundTemplateMaintenance inbound = new OutboundTemplateMaintenance();
				HashMap header = new HashMap();
				header.put("DEPENDENCIES", ((ConditionalTemplate) ct).getTemplateName());
				inbound.setTemplateHeader(header);
				DataProvider.setOutboundTemplate(inbound, ((ConditionalTemplate) ct).getTemplateLocation());
			}
		}
		cmbSourceType = new LocalizedCombo(shell, SWT.READ_ONLY | SWT.BORDER);
		for (MappingData.SourceType type : MappingData.SourceType.values())
		{
			// OUTBOUND_ITEM is not offered as a source kind.
			if (type != MappingData.SourceType.OUTBOUND_ITEM)
			{
				cmbSourceType.add(type.name());
			}
		}
		// Starts on UNMAPPED, which matches the source composite built below with an empty
		// mapping; createWidgets also shows UNMAPPED for that case.
		cmbSourceType.selectKey(MappingData.SourceType.UNMAPPED.name());
		cmbSourceType.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		source = new Mapping1DataSourceComposite(shell, None.<MappingData>of());
		data = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		data.heightHint = 180;
		source.setLayoutData(data);
		// The combo key is the enum name added above, so valueOf turns it back into the source
		// kind to show.
		cmbSourceType.addListener(SWT.Selection, event -> source.show(MappingData.SourceType.valueOf(cmbSourceType.getKey())));
		// Picking a source item fills the field-name text with its source name, or empty text when
		// there is none. The record type and parent are read from the source again when Add is
		// pressed.
		source.addUpdateListener((oldValue, newValue) -> {
			for (MappingData picked : newValue)
			{
				txtMapName.setText(picked.getSourceName() != null ? picked.getSourceName() : "");
			}
		});

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 4, 1));
		Button btnDone = new Button(buttons, SWT.PUSH);
		btnDone.setText(LocalizedText.getLocalizedString("BTN_DONE"));
		btnDone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnDone.addListener(SWT.Selection, event -> {
			saveFilter();
			shell.dispose();
		});
		Button btnCancel = new Button(buttons, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnCancel.addListener(SWT.Selection, event -> shell.dispose());

		shell.setSize(620, 620);
		Rectangle rect = shell.getBounds();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		Utils.changeStyles(shell);
		shell.open();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
		// Restores only when the template was swapped, which the identity check detects. The
		// original is set back under the session's ACCOUNT_NAME, and the earlier tree item is
		// reselected unless it was null or has been disposed.
		if (DataProvider.getOutboundTemplateMaintenance() != opened)
		{
			DataProvider.setOutboundTemplate(opened, (String) Session.getAttribute("ACCOUNT_NAME"));
			DataProvider.setSelection(openedItem == null || openedItem.isDisposed() ? null : openedItem);
		}
	}

	private void addRow(Condition child)
	{
		TableItem item = new TableItem(table, SWT.NONE);
		// Null properties become empty cells; the cells follow the header order of field name,
		// compare, value and record type.
		item.setText(new String[] { child.getMapName() != null ? child.getMapName() : "", child.getCompare() != null ? child.getCompare() : "",
				child.getCompareValue() != null ? child.getCompareValue() : "", child.getRecordType() != null ? child.getRecordType() : "" });
		// The Condition is kept on the item, so saveFilter collects the same objects, including
		// those loaded from the condition.
		item.setData(child);
	}

	void saveFilter()
	{
		ArrayList conditions = new ArrayList();
		// Table order, after any removals, becomes list order.
		for (TableItem item : table.getItems())
		{
			conditions.add(item.getData());
		}
		Condition joining = condition;
		// Worked cases: three rows become a one-element list holding a new wrapper; the wrapper
		// holds the three rows and gets the operator. One row stays a direct child, and the
		// operator goes on the outbound condition itself.
		if (conditions.size() > 1)
		{
			// the workflow file keeps the operator only of a condition with sub-conditions
			joining = new Condition();
			joining.setConditionList(conditions);
			conditions = new ArrayList(Collections.singletonList(joining));
		}
		condition.setConditionList(conditions);
		// With an empty table the list is empty and the operator is cleared to null.
		joining.setChildOperator(conditions.isEmpty() ? null : cmbOperator.getText());
		if (btnConditionProps != null && !btnConditionProps.isDisposed())
		{
			btnConditionProps.setText(LocalizedText.getLocalizedString("BTN_OUT_COND_PROPS")
					+ (conditions.isEmpty() ? "" : " (" + LocalizedText.getLocalizedString("SET") + ")"));
		}
	}

	/**
	 * The source of the first mapping of a condition: the composite of the kind of source chosen
	 * (built once per kind by MappingCompositeLoader, on this composite) is shown; its changes are
	 * published by this composite, which keeps the last one to start the next kind with.
	 */
	public static class Mapping1DataSourceComposite
			extends com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite<com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData>
	{
		final Mapping1DataSourceComposite self = this;
		com.norsalor.bridgegate.data.Option<com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData> lastData;
		private com.google.common.cache.LoadingCache<com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData.SourceType,
				com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite<? extends com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData>> composites;
		private com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData.SourceType shown;

		public Mapping1DataSourceComposite(Composite parent,
				com.norsalor.bridgegate.data.Option<com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData> mapping)
		{
			super(parent);
			lastData = mapping;
			init(mapping);
		}

		@Override
		protected void createWidgets(com.norsalor.bridgegate.data.Option<com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData> mapping)
		{
			setLayout(new org.eclipse.swt.custom.StackLayout());
			// The cache builds a kind's composite through MappingCompositeLoader on its first
			// request and returns the same instance afterwards, so switching back to a kind shows
			// the composite built earlier.
			composites = com.google.common.cache.CacheBuilder.newBuilder().build(new MappingCompositeLoader(this));
			// With no mapping given, UNMAPPED is shown first.
			show(mapping.isSome() ? mapping.get().getSourceType()
					: com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData.SourceType.UNMAPPED);
		}

		/**
		 * Shows the composite of the kind of source.
		 */
		public void show(com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData.SourceType sourceType)
		{
			// shown must track the visible kind, because getMappingData reads from it.
			shown = sourceType;
			((org.eclipse.swt.custom.StackLayout) getLayout()).topControl = composites.getUnchecked(sourceType);
			// A StackLayout shows a new topControl only after layout; passing all as true also
			// lays out the descendants of the newly shown composite.
			layout(true, true);
		}

		@Override
		public com.norsalor.bridgegate.data.Option<com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData> getMappingData()
		{
			// getUnchecked rethrows a loader failure as an unchecked exception rather than a
			// checked one.
			return composites.getUnchecked(shown).getMappingData();
		}

		@Override
		public void layoutWidgets()
		{
			layout(true);
		}

		@Override
		protected void publish(com.norsalor.bridgegate.data.Option<com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData> newValue)
		{
			// Recorded before super.publish, so lastData already holds the new value while
			// listeners run.
			lastData = newValue;
			super.publish(newValue);
		}
	}

	/**
	 * The inbound source of a condition: a record or a field of the inbound template (comments
	 * and other items are left out of the tree).
	 */
	public static class InboundRecordComposite
			extends com.norsalor.bridgegate.gui.screen.outbound.datasource.inbound.InboundDataSourceComposite
	{
		public InboundRecordComposite(Composite parent,
				com.norsalor.bridgegate.data.Option<com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound.InboundMappingData> mapping)
		{
			// The filter passes items whose data is a Record or a Field; instanceof also admits
			// their subclasses.
			super(parent, mapping, item -> item.getData() instanceof com.norsalor.bridgegate.Record
					|| item.getData() instanceof com.norsalor.bridgegate.Field);
		}
	}
}

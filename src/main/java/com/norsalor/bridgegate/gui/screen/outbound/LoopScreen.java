package com.norsalor.bridgegate.gui.screen.outbound;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.inbound.InboundDataSourceComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingDataGenerator;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound.InboundMappingData;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.gui.widgets.BridgeGateComposite;
import com.norsalor.bridgegate.gui.widgets.LocalizedCombo;
import com.norsalor.bridgegate.localization.LocalizedText;

import javax.annotation.Nonnull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The properties of the loop (an outbound record) selected in the outbound template's tree: its
 * description and the inbound records it loops over. A loop over a value (RECORD_LOOP_CONTROL)
 * maps that value from the inbound data in the composite below the combo; each entry of the combo
 * builds its composite once (the mapping cache).
 */
public class LoopScreen extends OutboundLoopScreenBase
{
	/** The entry of the inbound record type combo for a loop over a value rather than records. */
	public static final String LOOP_OVER_VALUE = "RECORD_LOOP_CONTROL";

	protected TreeItem selectedTreeItem;
	protected Text txtDescription;
	protected LocalizedCombo cmbInboundRecordType;
	protected ViewForm loopTypeViewForm;
	protected LoadingCache<String, Composite> mappingCache;
	protected final SashForm centerSash;
	protected Composite recordComposite;

	public LoopScreen(SashForm centerSash)
	{
		this.centerSash = centerSash;
		loop = (Loop) DataProvider.getSelectedItem();
		selectedTreeItem = DataProvider.getSelectedTreeItem();

		ViewForm childForm = new ViewForm(centerSash, SWT.NONE);
		TabFolder tabFolder = new TabFolder(childForm, SWT.TOP);
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText(LocalizedText.getLocalizedString("LBL_RECORD_PROPERTIES"));
		ScrolledComposite scroller = new ScrolledComposite(tabFolder, SWT.V_SCROLL | SWT.H_SCROLL);
		recordComposite = generateRecordComposite(scroller);
		scroller.setContent(recordComposite);
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);
		scroller.setMinSize(recordComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		tabItem.setControl(scroller);
		childForm.setContent(tabFolder);
		tabFolder.setSelection(0);
		Utils.changeStyles(childForm);
		centerSash.layout(true, true);
	}

	/**
	 * The composite of the loop's properties on the scroller.
	 */
	protected Composite generateRecordComposite(ScrolledComposite scroller)
	{
		return new LoopComposite(scroller);
	}

	/**
	 * The composite the tab shows.
	 */
	public Composite getRecordComposite()
	{
		return recordComposite;
	}

	private class LoopComposite extends BridgeGateComposite
	{
		LoopComposite(Composite parent)
		{
			super(parent, SWT.NONE);
			txtDescription = createText("");
			txtDescription.addFocusListener(new FocusAdapter()
			{
				@Override
				public void focusLost(FocusEvent event)
				{
					saveDescriptionSelection();
				}
			});
			cmbInboundRecordType = new LocalizedCombo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
			cmbInboundRecordType.add(LOOP_OVER_VALUE);
			loopTypeViewForm = new ViewForm(this, SWT.NONE);
			loopTypeViewForm.setData("LOOPOVERCNSTNT");
			mappingCache = buildMappingCache(loopTypeViewForm);
			loadDescriptionSelection();
			populateInboundRecordTypeCombo();

			setLabelPosition(createLabel("LBL_DESC"), null);
			setTextPosition(txtDescription, null, false);
			setLabelPosition(createLabel("LBL_LOOP_REC_OPTIONAL"), txtDescription);
			setComboPosition(cmbInboundRecordType, txtDescription);
			setViewFormPosition(loopTypeViewForm, cmbInboundRecordType);
			Utils.changeStyles(this);
			layout();
		}
	}

	/**
	 * The cache of the composites below the inbound record type combo, by the entry chosen. The
	 * loop-over-value entry of a form whose data is "LOOPOVERCNSTNT" maps the value the loop loops
	 * over from inbound data; a record type shows the record the loop loops over.
	 */
	protected LoadingCache<String, Composite> buildMappingCache(final ViewForm form)
	{
		return CacheBuilder.newBuilder().build(new CacheLoader<String, Composite>()
		{
			@Override
			public Composite load(@Nonnull String drillableName)
			{
				if (LOOP_OVER_VALUE.equals(drillableName) && "LOOPOVERCNSTNT".equals(form.getData()))
				{
					Option<InboundMappingData> mapping = MappingDataGenerator.getMappingData(loop)
							.flatMap(Functions.to(InboundMappingData.class));
					InboundDataSourceComposite composite = new InboundDataSourceComposite(form, mapping);
					composite.addUpdateListener(new UpdateListener<Option<MappingData>>()
					{
						@Override
						public void valueChanged(Option<MappingData> oldValue, Option<MappingData> newValue)
						{
							saveLoopSource(newValue);
						}
					});
					Utils.changeStyles(composite);
					return composite;
				}
				BridgeGateComposite composite = new BridgeGateComposite(form, SWT.NONE);
				Label label = composite.createLabel("LBL_LOOPS_OVER_RECORD");
				label.setText(label.getText() + " " + drillableName);
				label.setLayoutData(composite.getPosition(0, 10, -10));
				Utils.changeStyles(composite);
				return composite;
			}
		});
	}

	/**
	 * Makes the loop loop over the value of the inbound mapping (its source type, name, parent and
	 * repetition); no mapping clears the loop's source.
	 */
	protected void saveLoopSource(Option<MappingData> newValue)
	{
		loop.setSourceType(null);
		loop.setLoopSourceName(null);
		loop.setSourceTypeParent(null);
		loop.setLoopSourceRepetitionIndex(null);
		for (MappingData mapping : newValue)
		{
			loop.setSourceType(mapping.getRecordType());
			loop.setLoopSourceName(mapping.getSourceName());
			for (InboundMappingData inbound : Option.of(mapping).flatMap(Functions.to(InboundMappingData.class)))
			{
				loop.setSourceTypeParent(inbound.getParent());
				loop.setLoopSourceRepetitionIndex(InboundMappingData.getIndex.apply(inbound).orNull());
			}
		}
		OutboundController.setDirty(selectedTreeItem);
	}

	public void saveDescriptionSelection()
	{
		loop.setDescription(txtDescription.getText());
		selectedTreeItem.setText(loop.toString());
		OutboundController.setDirty(selectedTreeItem);
	}

	protected void loadDescriptionSelection()
	{
		txtDescription.setText((loop.getDescription() != null) ? loop.getDescription() : "");
	}

	/**
	 * Adds the record types of the inbound template to the combo, chooses the loop's, shows the
	 * composite of the choice, and keeps a new choice in the loop.
	 */
	protected void populateInboundRecordTypeCombo()
	{
		addRecordTypes(DataProvider.getInboundBody());
		String type = loop.getType();
		cmbInboundRecordType.selectKey((type == null && loop.getLoopSourceName() != null) ? LOOP_OVER_VALUE : type);
		showLoopTypeComposite(cmbInboundRecordType.getKey());
		cmbInboundRecordType.addListener(SWT.Selection, event -> saveInboundRecordTypeSelection());
	}

	private void addRecordTypes(Record parent)
	{
		for (Record record : parent.getRecordList())
		{
			if (record.getRecordType() != null && !cmbInboundRecordType.getKeys().contains(record.getRecordType()))
			{
				cmbInboundRecordType.add(record.getRecordType());
			}
			addRecordTypes(record);
		}
	}

	protected void saveInboundRecordTypeSelection()
	{
		try
		{
			String type = cmbInboundRecordType.getKey();
			loop.setType(type);
			selectedTreeItem.setText(loop.toString());
			showLoopTypeComposite(type);
			OutboundController.setDirty(selectedTreeItem);
		}
		catch (Throwable t)
		{
			new ExceptionScreen(t);
		}
	}

	private void showLoopTypeComposite(String key)
	{
		if (key == null)
		{
			loopTypeViewForm.setContent(null);
			return;
		}
		Composite composite = mappingCache.getUnchecked(key);
		loopTypeViewForm.setContent(composite);
		loopTypeViewForm.layout(true, true);
		loopTypeViewForm.getParent().layout(true, true);
	}

	/**
	 * The composite the loop type view form shows for the combo's entry.
	 */
	public Composite getLoopTypeComposite()
	{
		return (Composite) loopTypeViewForm.getContent();
	}

	private static final int LABEL_LEFT = 10;
	private static final int CONTROL_LEFT = 145;

	private static FormAttachment below(Control above, int offset)
	{
		return (above == null) ? new FormAttachment(0, offset) : new FormAttachment(above, offset);
	}

	protected void setLabelPosition(Label label, Control above)
	{
		FormData data = new FormData();
		data.top = below(above, BridgeGateComposite.ROW_SPACING + 3);
		data.left = new FormAttachment(0, LABEL_LEFT);
		label.setLayoutData(data);
	}

	/**
	 * A text to the right of its label; a tall one holds several lines.
	 */
	protected void setTextPosition(Text text, Control above, boolean tall)
	{
		FormData data = new FormData();
		data.top = below(above, BridgeGateComposite.ROW_SPACING);
		data.left = new FormAttachment(0, CONTROL_LEFT);
		data.right = new FormAttachment(100, -10);
		if (tall)
		{
			data.height = 60;
		}
		text.setLayoutData(data);
	}

	protected void setComboPosition(Combo combo, Control above)
	{
		FormData data = new FormData();
		data.top = below(above, BridgeGateComposite.ROW_SPACING);
		data.left = new FormAttachment(0, CONTROL_LEFT);
		data.right = new FormAttachment(100, -10);
		combo.setLayoutData(data);
	}

	protected void setCheckboxPosition(Button button, Control above)
	{
		FormData data = new FormData();
		data.top = below(above, BridgeGateComposite.ROW_SPACING);
		data.left = new FormAttachment(0, CONTROL_LEFT);
		button.setLayoutData(data);
	}

	/**
	 * The view form takes the full width below the control.
	 */
	protected void setViewFormPosition(ViewForm viewForm, Control above)
	{
		FormData data = new FormData();
		data.top = below(above, BridgeGateComposite.ROW_SPACING);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		viewForm.setLayoutData(data);
	}
}

/*
 * Lets the user pick an inbound template item in an InboundDataTree and qualify it with a
 * repetition index and a source name, then publishes the result as InboundMappingData. Each new
 * tree selection drives updateDropdowns, which enables, shows and refills the index and
 * source-name widgets for the chosen item before the combined mapping is published. getMappingData
 * rebuilds the mapping on every change from the tree's current selection plus whichever combos are
 * enabled. The source-name combo and availableSourceNames share one ordering, so a combo index
 * maps straight back to an unlocalized key.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.inbound;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundController;
import com.norsalor.bridgegate.gui.screen.outbound.UpdateListener;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound.InboundMappingData;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.gui.widgets.BridgeGateComposite;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.GeneralUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

public class InboundDataSourceComposite extends SourceMappingComposite<InboundMappingData> {

	private final InboundDataSourceComposite self = this;

	private Combo cmbIndex;
	private Combo cmbSourceName;
	private Text txtSourceName;

	private BridgeGateComposite indexComposite;

	private BridgeGateComposite sourceNameComposite;

	/**
	 * Taken from the initial mapping and final, so every dropdown refresh preselects these values,
	 * not whatever the user picked later.
	 */
	private final Option<String> lastSelectedIndex;
	private final Option<String> lastSelectedSourceName;

	private InboundDataTree tree;

	/**
	 * Shared by both combos so updateDropdowns can detach and reattach the same instance while it
	 * refills them.
	 */
	private final ModifyListener publishChanges = new ModifyListener() {
		public void modifyText(final ModifyEvent modifyEvent) {
			publish(getMappingData());
		}
	};

	private final SelectionAdapter publishSelected = new SelectionAdapter() {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			publish(getMappingData());
		};
	};
	private final Predicate<TreeItem> filter;

	public InboundDataSourceComposite(final Composite parent, final Option<InboundMappingData> mapping) {
		// The default filter accepts every tree item.
		this(parent, mapping, Predicates.<TreeItem>alwaysTrue());
	}

	public InboundDataSourceComposite(final Composite parent, final Option<InboundMappingData> mapping, final Predicate<TreeItem> filter) {
		super(parent);
		// These fields are assigned before init(mapping) because createWidgets reads filter and,
		// through updateDropdowns, both last-selected values.
		this.lastSelectedIndex = mapping.flatMap(InboundMappingData.getIndex);
		this.lastSelectedSourceName = mapping.flatMap(InboundMappingData.getSourceName);
		this.filter = filter;
		init(mapping);
	}

	@Override
	public Option<MappingData> getMappingData() {
		// Stays None when the tree has no selection or the selection is not InboundMappingData;
		// the Option loops run zero or one time.
		Option<MappingData> retVal = None.of();

		for(final MappingData selected : tree.getMappingData()){
			for(final InboundMappingData inbound : GeneralUtil.safeCast(selected, InboundMappingData.class)){
				final TemplateItem item = inbound.getTarget();

				// The index is stored as a GUI key, and an empty entry becomes None; a disabled
				// combo means the item does not repeat, so no index is kept.
				final Option<String> index = cmbIndex.isEnabled()
					? Option.of(LocalizedText.getGUIKey(cmbIndex.getText())).filter(Functions.not(Functions.isEmpty))
					: None.STRING;

				// The selection index is looked up in the unlocalized key list rather than reading
				// the combo text, so the stored value is a key, not display text.
				final Option<String> source = cmbSourceName.isEnabled()
					? getSelected(cmbSourceName, availableSourceNames(item))
					: None.STRING;

				final MappingData data = new InboundMappingData(item, source, index);
				retVal = Some.of(data);
			}
		}

		return retVal;
	}

	/**
	 * getSelectionIndex returns -1 when nothing is selected, and List.get(-1) throws, so no
	 * selection yields None, as does an index past the end of the list.
	 */
	private Option<String> getSelected(final Combo combo, final List<String> options) {
		try{
			return Some.of(options.get(combo.getSelectionIndex()));
		}catch(final IndexOutOfBoundsException e){
			return None.of();
		}
	}

	@Override
	protected void createWidgets(final Option<InboundMappingData> mapping) {

		sourceNameComposite = new BridgeGateComposite(this, SWT.NONE);
		final Label lblSourceName = sourceNameComposite.createLabel("LBL_SOURCE_NAME");
		// Read-only, so its selection index always lines up with availableSourceNames.
		cmbSourceName = new Combo(sourceNameComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		cmbSourceName.addModifyListener(publishChanges);
		lblSourceName.setLayoutData(getPosition(0,10));
		cmbSourceName.setLayoutData(getPosition(0, 145, -10));

		// Takes the combo's place for Field items, where the source name is fixed and shown but
		// not editable.
		txtSourceName = new Text(sourceNameComposite, SWT.BORDER | SWT.READ_ONLY);
		txtSourceName.setEnabled(false);
		txtSourceName.setLayoutData(getPosition(0, 145, -10));
		txtSourceName.setVisible(false);

		indexComposite = new BridgeGateComposite(this, SWT.NONE);
		final Label lblIndex = indexComposite.createLabel("LBL_REPETITION_INDEX");
		// Left editable, unlike the source-name combo, so a value can be typed as well as picked.
		cmbIndex = new Combo(indexComposite, SWT.DROP_DOWN);
		cmbIndex.addModifyListener(publishChanges);
		lblIndex.setLayoutData(getPosition(0,10));
		cmbIndex.setLayoutData(getPosition(0, 145, -10));

		tree = new InboundDataTree(self, mapping, filter);
		// Dropdowns are refreshed before publishing so getMappingData reads widget states that
		// match the newly selected item.
		tree.addUpdateListener(new UpdateListener<Option<MappingData>>() {

			@Override
			public void valueChanged(final Option<MappingData> oldValue, final Option<MappingData> newValue) {
				for(final MappingData data : newValue){
					for(final InboundMappingData inbound : GeneralUtil.safeCast(data, InboundMappingData.class)){
						updateDropdowns(inbound.getTarget());
						publish(getMappingData());
					}
				}
			}
		});

		// Applies the initial mapping's item so the widgets match it before the user touches the
		// tree.
		for(final InboundMappingData data : mapping){
			updateDropdowns(data.getTarget());
		}

		Utils.changeStyles(sourceNameComposite);
		self.layout(true);
	}

	private static final List<String> fieldGroupOnly = Lists.newArrayList("INTERNAL_ALL");

	/**
	 * Returns keys only for non-system Records: the record type when inbound dependency XML is on,
	 * INTERNAL_ALL for a FieldGroup, then the two count keys. For example a FieldGroup with XML
	 * off gives INTERNAL_ALL, INTERNAL_TOTAL_RECTYPE_COUNT, INTERNAL_CURRENT_RECTYPE_COUNT, so
	 * combo index 1 means the total count. Any other item gives an empty list.
	 */
	List<String> availableSourceNames(final TemplateItem target) {

		List<String> retVal = new ArrayList<String>();
		for(final Record record : GeneralUtil.safeCast(target, Record.class)){
			if(!Utils.isSystemRecordType(record.getRecordType())){

				final List<String> values = OutboundController.isInboundDependencyXML() ? ImmutableList.of(record.getRecordType()) : ImmutableList.<String>of();
				final List<String> fieldGroup = (record instanceof FieldGroup) ? ImmutableList.of("INTERNAL_ALL") : ImmutableList.<String>of();
				final List<String> counts = ImmutableList.of(
						"INTERNAL_TOTAL_RECTYPE_COUNT",
						"INTERNAL_CURRENT_RECTYPE_COUNT");

				return ImmutableList.<String>builder().addAll(values).addAll(fieldGroup).addAll(counts).build();
			}
		}

		return retVal;
	}

	/**
	 * Field items show their map name in the text box and hide the combo; only Records enable the
	 * source-name combo; only repeatable items enable the index combo.
	 */
	private void updateDropdowns(final TemplateItem selectedItem) {
		cmbIndex.setEnabled(isRepeatable.apply(selectedItem));

		txtSourceName.setVisible(Functions.isField.apply(selectedItem));
		txtSourceName.setText(
			Option.of(selectedItem)
			.flatMap(Functions.to(Field.class))
			.flatMap(new Function<Field, Option<String>>() {
				@Override
				public Option<String> apply(final Field input) {
					return Option.of(input.getMapName());
				}
			})
			.getOrElse(""));

		cmbSourceName.setVisible(!txtSourceName.isVisible());
		cmbSourceName.setEnabled(Functions.isRecord.apply(selectedItem));

		// Listeners are detached while the items are replaced so setItems, setText and select do
		// not publish half-updated mappings; they are reattached at the end.
		cmbIndex.removeModifyListener(publishChanges);
		cmbSourceName.removeModifyListener(publishChanges);
		if(cmbIndex.isEnabled()){
			cmbIndex.setItems(Utils.getMapRepetitionIndexComboValues("ALL"));
			// With no remembered index the combo shows the localized CURRENT entry.
			cmbIndex.setText(LocalizedText.getLocalizedString(lastSelectedIndex.getOrElse("CURRENT")));
		}else{
			cmbIndex.removeAll();
		}

		final List<String> sourceNames = availableSourceNames(selectedItem);

		if(cmbSourceName.isEnabled()){

			cmbSourceName.setItems(
				FluentIterable.from(sourceNames)
				.transform(Functions.toLocalizedString)
				.toArray(String.class));

			// The remembered key is searched among raw keys, not localized labels; if absent, the
			// first entry is selected.
			cmbSourceName.select(lastSelectedSourceName
				.flatMap(Functions.indexIn(sourceNames)).getOrElse(0));
		}else{
			cmbSourceName.removeAll();
		}

		cmbSourceName.addModifyListener(publishChanges);
		cmbIndex.addModifyListener(publishChanges);
	}

	/**
	 * True when the item repeats or any ancestor reached through getParentRecord does; for example
	 * a non-repeating Field inside a repeating FieldGroup counts as repeatable. The recursion
	 * stops at the first ancestor that is neither a FieldGroup nor a Field, including null, which
	 * fails both instanceof tests.
	 */
	private static final Predicate<TemplateItem> isRepeatable = new Predicate<TemplateItem>(){

		@Override
		public boolean apply(@Nullable final TemplateItem input) {
			boolean repeating;
			if(input instanceof FieldGroup){
				final FieldGroup fg = (FieldGroup)input;
				repeating = fg.isRepeatingField() || isRepeatable.apply(fg.getParentRecord());
			}else if(input instanceof Field){
				final Field f = (Field) input;
				repeating = f.isRepeatingField() || isRepeatable.apply(f.getParentRecord());
			}else{
				repeating = false;
			}

			return repeating;
		}
	};



	@Override
	public void layoutWidgets() {
		FormAttachment top = new FormAttachment(0, 0);
		indexComposite.setLayoutData(getPosition(top));
		top = new FormAttachment(indexComposite);
		sourceNameComposite.setLayoutData(getPosition(top));
		top = new FormAttachment(sourceNameComposite);
		tree.setLayoutData(getPosition(top));
		layout(true);
	}

	/**
	 * Spans the full width from the 0% to the 100% edge, with only the top edge varying.
	 */
	private FormData getPosition(final FormAttachment top) {
		final FormData data = new FormData();
		data.top = top;
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		return data;
	}
}

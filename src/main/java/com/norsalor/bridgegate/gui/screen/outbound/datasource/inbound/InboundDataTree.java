/*
 * Builds a single-selection tree from the inbound body's records, keeping on each tree item the
 * template object it was built from. addRecord recurses through each record's field groups and
 * fields, then its child records. Each item is offered to the filter as soon as its text, image
 * and data are set, and a refused record is disposed before any child is added. The initial
 * mapping's target is selected and scrolled into view. Any later selection, by the user or through
 * select, publishes the mapping read back from the selected item.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.inbound;

import com.google.common.base.Predicate;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.screen.outbound.DataProvider;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound.InboundMappingData;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The records and fields of the inbound template the outbound template maps from, as a tree;
 * the item picked is the target of an inbound mapping. The filter leaves out the items it
 * refuses (with what lies below them).
 */
public class InboundDataTree extends SourceMappingComposite<InboundMappingData>
{
	/**
	 * Sees each item already holding its text, image and template object, so it may decide by any
	 * of them.
	 */
	private Predicate<TreeItem> filter;
	private Tree tree;

	public InboundDataTree(Composite parent, Option<InboundMappingData> mapping, Predicate<TreeItem> filter)
	{
		super(parent);
		this.filter = filter;
		init(mapping);
	}

	public Tree getTree()
	{
		return tree;
	}

	@Override
	protected void createWidgets(Option<InboundMappingData> mapping)
	{
		// SINGLE limits the selection to one item, which is why getMappingData reads only the
		// first element.
		tree = new Tree(this, SWT.BORDER | SWT.SINGLE);
		for (Record record : DataProvider.getInboundBody().getRecordList())
		{
			addRecord(null, record);
		}
		// The body runs for the mapping the Option holds, if any; a target the filter removed is
		// not found, and then nothing is selected.
		for (InboundMappingData data : mapping)
		{
			TreeItem item = findItem(tree.getItems(), data.getTarget());
			if (item != null)
			{
				tree.setSelection(item);
				tree.showItem(item);
			}
		}
		// A programmatic setSelection raises no Selection event in SWT, so only user picks reach
		// this listener.
		tree.addListener(SWT.Selection, event -> publish(getMappingData()));
	}

	private void addRecord(TreeItem parentItem, Record record)
	{
		TreeItem item = (parentItem == null) ? new TreeItem(tree, SWT.NONE) : new TreeItem(parentItem, SWT.NONE);
		// A record whose record type is null is labelled by its name instead.
		item.setText(record.getRecordType() != null ? record.getRecordType() : record.getName());
		item.setImage(ImageManager.imgRecord16);
		item.setData(record);
		if (!filter.apply(item))
		{
			item.dispose();
			return;
		}
		for (TemplateItem child : record.getFieldList())
		{
			if (child instanceof FieldGroup)
			{
				addRecord(item, (FieldGroup) child);
			}
			else if (child instanceof Field)
			{
				TreeItem fieldItem = new TreeItem(item, SWT.NONE);
				// String.valueOf shows a null map name as the text "null" rather than failing.
				fieldItem.setText(String.valueOf(((Field) child).getMapName()));
				fieldItem.setImage(ImageManager.imgField16);
				fieldItem.setData(child);
				// A refused field is disposed on its own; the record's remaining children are
				// still added.
				if (!filter.apply(fieldItem))
				{
					fieldItem.dispose();
				}
			}
		}
		for (Record child : record.getRecordList())
		{
			addRecord(item, child);
		}
	}

	/**
	 * Depth-first and by identity, not equals, so only the item built from that very template
	 * object matches; null when none does.
	 */
	private static TreeItem findItem(TreeItem[] items, TemplateItem target)
	{
		for (TreeItem item : items)
		{
			if (item.getData() == target)
			{
				return item;
			}
			TreeItem found = findItem(item.getItems(), target);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * The item picked as a mapping (with neither source name nor index); None when none is.
	 */
	@Override
	public Option<MappingData> getMappingData()
	{
		TreeItem[] selection = tree.getSelection();
		// Also treats data that is not a TemplateItem as no mapping.
		if (selection.length == 0 || !(selection[0].getData() instanceof TemplateItem))
		{
			return None.of();
		}
		// A pick in the tree sets neither a source name nor a repetition index.
		return Some.<MappingData>of(new InboundMappingData((TemplateItem) selection[0].getData(), None.STRING, None.STRING));
	}

	/**
	 * Picks the item of the target in the tree, as the user does.
	 */
	public void select(TemplateItem target)
	{
		TreeItem item = findItem(tree.getItems(), target);
		if (item != null)
		{
			tree.setSelection(item);
			// Published explicitly because setSelection does not fire the Selection listener.
			publish(getMappingData());
		}
	}

	@Override
	public void layoutWidgets()
	{
		FormData data = new FormData();
		data.top = new FormAttachment(0, ROW_SPACING);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		// Fixed 200-pixel height; the width follows the composite with 10-pixel margins on each
		// side.
		data.height = 200;
		tree.setLayoutData(data);
		layout(true);
	}
}

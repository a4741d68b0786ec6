/*
 * Lets the user choose the kind of source of an outbound item and edit it, showing one child
 * composite at a time through a StackLayout. A Guava LoadingCache builds the child of a kind on
 * first request and keeps it, so switching kinds and back brings the same composite with its
 * edits. Each child's changes are forwarded through publish. publish also records the value in
 * lastData, and a child built later starts from that mapping, narrowed to its own class.
 * getMappingData always reads the child of the kind currently chosen in the combo.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.gui.screen.outbound.UpdateListener;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.inbound.InboundDataSourceComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound.InboundMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.OutboundMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.outbound.OutboundDataSourceComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.system.SystemDataSourceComposite;
import com.norsalor.bridgegate.gui.widgets.LocalizedCombo;

import javax.annotation.Nonnull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The source of an outbound item: the kind of source (not mapped, inbound data, an outbound item
 * when offered, system data) and below it the composite of that kind, built once per kind. The
 * mapping of the kind shown is published to the listeners.
 */
public class DataSourceComposite extends SourceMappingComposite<MappingData>
{
	/**
	 * Inside the anonymous listener below, this would be the listener; self names the composite
	 * that publishes.
	 */
	private final DataSourceComposite self = this;
	private final boolean showOutboundItems;
	/**
	 * Starts as the mapping passed in and is replaced on every publish; the loader seeds new
	 * children from it.
	 */
	private Option<MappingData> lastData;
	private Label lblSourceType;
	private LocalizedCombo cmbSourceType;
	private Composite stack;
	/**
	 * Built with no size or expiry limit, so each child, once created for its kind, is kept for
	 * the life of this composite.
	 */
	private LoadingCache<MappingData.SourceType, SourceMappingComposite<? extends MappingData>> composites;

	public DataSourceComposite(Composite parent, Option<MappingData> mapping, boolean showOutboundItems)
	{
		super(parent);
		this.showOutboundItems = showOutboundItems;
		this.lastData = mapping;
		init(mapping);
	}

	@Override
	protected void createWidgets(Option<MappingData> mapping)
	{
		lblSourceType = createLabel("LBL_SOURCE_TYPE");
		cmbSourceType = new LocalizedCombo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (MappingData.SourceType type : MappingData.SourceType.values())
		{
			// OUTBOUND_ITEM is offered only when showOutboundItems is true; every other kind is
			// always listed.
			if (type != MappingData.SourceType.OUTBOUND_ITEM || showOutboundItems)
			{
				cmbSourceType.add(type.name());
			}
		}
		stack = new Composite(this, SWT.NONE);
		stack.setLayout(new StackLayout());
		composites = CacheBuilder.newBuilder().build(new CacheLoader<MappingData.SourceType, SourceMappingComposite<? extends MappingData>>()
		{
			@Override
			public SourceMappingComposite<? extends MappingData> load(@Nonnull MappingData.SourceType sourceType)
			{
				final SourceMappingComposite<? extends MappingData> child;
				switch (sourceType)
				{
					case INBOUND_DATA:
						// Functions.to narrows the last mapping to the class this kind of child
						// edits.
						child = new InboundDataSourceComposite(stack, lastData.flatMap(Functions.to(InboundMappingData.class)));
						break;
					case OUTBOUND_ITEM:
						child = new OutboundDataSourceComposite(stack, lastData.flatMap(Functions.to(OutboundMappingData.class)));
						break;
					case SYSTEM_DATA:
						child = new SystemDataSourceComposite<>(stack, lastData.flatMap(Functions.to(SystemMappingData.class)));
						break;
					case UNMAPPED:
						child = new UnmappedDataComposite(stack);
						break;
					// Catches any source type the cases above do not name.
					default:
						child = new UnknownDataSource<>(stack, sourceType.toString());
						break;
				}
				child.addUpdateListener(new UpdateListener<Option<MappingData>>()
				{
					@Override
					public void valueChanged(Option<MappingData> oldValue, Option<MappingData> newValue)
					{
						// Only the new value is passed on; publish also records it in lastData.
						self.publish(newValue);
					}
				});
				return child;
			}
		});
		// With no mapping the combo starts on UNMAPPED.
		MappingData.SourceType type = mapping.isSome() ? mapping.get().getSourceType() : MappingData.SourceType.UNMAPPED;
		cmbSourceType.selectKey(type.name());
		showSourceType(type);
		cmbSourceType.addListener(SWT.Selection, event -> {
			// The combo key is the type name added above, so valueOf maps it back to the enum.
			// Publishing afterwards sends the mapping the chosen kind's child holds, which may be
			// one kept from an earlier visit.
			showSourceType(MappingData.SourceType.valueOf(cmbSourceType.getKey()));
			publish(getMappingData());
		});
	}

	private void showSourceType(MappingData.SourceType type)
	{
		((StackLayout) stack.getLayout()).topControl = composites.getUnchecked(type);
		stack.layout(true, true);
	}

	/**
	 * The composite of the kind of source shown.
	 */
	public SourceMappingComposite<? extends MappingData> getSourceComposite()
	{
		return composites.getUnchecked(MappingData.SourceType.valueOf(cmbSourceType.getKey()));
	}

	@Override
	public Option<MappingData> getMappingData()
	{
		return getSourceComposite().getMappingData();
	}

	@Override
	public void layoutWidgets()
	{
		lblSourceType.setLayoutData(getPosition(0, 10));
		// The combo starts at 145 pixels and stops 10 short of the right edge, level with its
		// label.
		cmbSourceType.setLayoutData(getPosition(0, 145, -10));
		FormData data = new FormData();
		// The stack starts ROW_SPACING below the combo and spans the full width.
		data.top = new FormAttachment(cmbSourceType, ROW_SPACING);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		stack.setLayoutData(data);
		layout(true);
	}

	@Override
	protected void publish(Option<MappingData> newValue)
	{
		// Recorded before the superclass notifies the listeners, so a child created later for
		// another kind starts from this value.
		lastData = newValue;
		super.publish(newValue);
	}
}

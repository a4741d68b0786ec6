package com.norsalor.bridgegate.gui.screen.outbound;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingDataGenerator;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound.InboundMappingData;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;

/**
 * What the screens of a loop (an outbound record) share: the loop edited, whether it is a record
 * at the top of the template, the source its value is taken from (the inbound item picked and
 * the kind of source), and the data source and inbound date pattern widgets of its field.
 */
public abstract class OutboundLoopScreenBase extends OutboundScreenBase
{
	protected Loop loop;
	/** The loop has no parent loop with a type: it is a record at the top of the template. */
	protected boolean isTopMostLoopRecord;
	/** The kind of source (SOURCE_TYPE) chosen for the loop, "" for none. */
	protected String savedSourceType = "";
	/** The item of the inbound data tree picked as the source. */
	protected TreeItem selectedInboundDataTreeItem;
	protected Label lblDataSource;
	protected Label lblDataSourceSeparator;
	protected Button btnInboundDatePattern;

	/**
	 * The field type (DATE, NUMBER, ...) of the inbound field the outbound field maps from; null
	 * when it maps from no inbound field.
	 */
	protected String getInboundType(Field field)
	{
		for (MappingData mapping : MappingDataGenerator.getMappingData(field))
		{
			if (mapping instanceof InboundMappingData)
			{
				TemplateItem target = ((InboundMappingData) mapping).getTarget();
				if (target instanceof Field)
				{
					return ((Field) target).getFieldType();
				}
			}
		}
		return null;
	}
}

package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.gui.control.ImageManager;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * The description tab of the inbound template screen: edits the notes of the template opened
 * (its template header's NOTES); the tab shows the "with description" image while there are any. A
 * change keeps the template in the save cache.
 */
public class InboundDescriptionScreen
{
	Text txtDescription;
	TabItem tabItem;
	/** True while the text is filled from the template, so that filling is no change. */
	private boolean populating;

	public InboundDescriptionScreen(TabFolder tabFolder, TabItem tabItem)
	{
		this.tabItem = tabItem;
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new FillLayout());
		tabItem.setControl(composite);
		txtDescription = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		txtDescription.setEnabled(false);
		txtDescription.addListener(SWT.Modify, event -> {
			InboundTemplateMaintenance itMaint = DataProvider.getInboundTemplateMaintenance();
			if (populating || itMaint == null || itMaint.getTemplateHeader() == null)
			{
				return;
			}
			itMaint.getTemplateHeader().put("NOTES", txtDescription.getText());
			showImage();
			InboundController.setDirty();
		});
	}

	/**
	 * Shows the notes of the template opened (an empty, disabled text while none is opened).
	 */
	public void populateTemplateProperties()
	{
		InboundTemplateMaintenance itMaint = DataProvider.getInboundTemplateMaintenance();
		Map<String, Object> header = (itMaint == null) ? null : itMaint.getTemplateHeader();
		populating = true;
		try
		{
			Object notes = (header == null) ? null : header.get("NOTES");
			txtDescription.setText(notes == null ? "" : String.valueOf(notes));
			txtDescription.setEnabled(header != null);
			showImage();
		}
		finally
		{
			populating = false;
		}
	}

	private void showImage()
	{
		tabItem.setImage(txtDescription.getText().isEmpty() ? ImageManager.imgViewerIcon24x16
				: ImageManager.imgViewerIconWithDescr16);
	}
}

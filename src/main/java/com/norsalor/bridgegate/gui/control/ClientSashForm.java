package com.norsalor.bridgegate.gui.control;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * A screen of the Workbench client's main window: a sash form that fills the main view form and
 * knows its screen type (SashManager's HOME_SCREEN, INBOUND_SCREEN, ...), so that the screen can be
 * built again after a change of account.
 */
public class ClientSashForm extends SashForm
{
	public int type;

	public ClientSashForm(Composite parent, int style, int type)
	{
		super(parent, style);
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * True when the screen shows a document file rather than a template or workflow; the home
	 * screen shows none.
	 */
	public boolean isDocumentFile()
	{
		return false;
	}
}

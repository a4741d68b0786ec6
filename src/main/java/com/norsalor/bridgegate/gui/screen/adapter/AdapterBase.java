package com.norsalor.bridgegate.gui.screen.adapter;

import com.norsalor.bridgegate.gui.control.Session;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The base of the adapter screens: the fields of one adapter's attributes, shown on a composite
 * of a get data or send data item, or of the data connection dialog. The screen edits
 * attributeMap in place; predefinedAttrMap holds the values of the predefined data connection the
 * item uses, if any.
 */
public abstract class AdapterBase
{
	/** The adapter's attributes, edited in place. */
	protected HashMap attributeMap;
	/** The attributes of the predefined data connection the item uses, or null. */
	protected HashMap predefinedAttrMap;
	/** The composite the fields are on. */
	protected Composite adapterComposite;

	/*
	 * The compression fields the adapter screens share: compress (send data) or decompress (get
	 * data) the data (attribute ZIP, the compression type), the name of the file within the archive
	 * (FILE_NAME_WITHIN_ZIP), its password (USE_ZIP_PASSWORD, ZIP_PASSWORD) and the folder to
	 * unpack to (DECOMPRESSION_DIRECTORY). A screen creates those its adapter offers; the others
	 * stay null.
	 */
	protected Button btnZip;
	protected Label lblZipType;
	protected Combo cmbZipType;
	protected Label lblZipFileName;
	protected Text txtZipFileName;
	protected Button btnZipFileName;
	protected Button btnUseZipPassword;
	protected Text txtZipPassword;
	protected Button btnZipPasswordEllipse;
	protected Button btnSpecifyDecompressionDir;
	protected Label lblDecompressToDir;
	protected Text txtDecompressToDir;
	protected Button btnDecompressToDir;

	private static Font overrideFont;

	/**
	 * Shows the adapter's fields on adapterComposite for the attributes hm. The mask tells where:
	 * 8 in the data connection dialog, 0x10 for a source (get data), 0x20 for a destination (send
	 * data).
	 */
	public abstract void init(Composite adapterComposite, HashMap hm, HashMap predDefMap, int mask);

	public abstract void createInboundAdapter(Composite comp);

	public abstract void createOutboundAdapter(Composite comp);

	/**
	 * The font of the field of the attribute key: bold when the item overrides the value of its
	 * predefined data connection, else null, the control's default font.
	 */
	protected Font getFontForControl(String key)
	{
		if (predefinedAttrMap == null || !predefinedAttrMap.containsKey(key))
		{
			return null;
		}
		Object value = attributeMap.get(key);
		Object predefined = predefinedAttrMap.get(key);
		if (value == null || String.valueOf(value).equals(String.valueOf(predefined)))
		{
			return null;
		}
		if (overrideFont == null || overrideFont.isDisposed())
		{
			FontData[] fontData = Session.getDisplay().getSystemFont().getFontData();
			for (FontData fd : fontData)
			{
				fd.setStyle(fd.getStyle() | SWT.BOLD);
			}
			overrideFont = new Font(Session.getDisplay(), fontData);
		}
		return overrideFont;
	}

	/**
	 * Shows the fields that unpack the data read (get data) only while they apply: the choice of
	 * a decompression folder while decompression is chosen, the folder itself while that choice is
	 * made. Unpacking without a folder of its own drops DECOMPRESSION_DIRECTORY.
	 */
	protected void enableDisableDecryption()
	{
		if (btnSpecifyDecompressionDir == null || btnSpecifyDecompressionDir.isDisposed())
		{
			return;
		}
		boolean decompress = btnZip != null && !btnZip.isDisposed() && btnZip.getVisible() && btnZip.getSelection();
		btnSpecifyDecompressionDir.setVisible(decompress);
		if (!decompress)
		{
			btnSpecifyDecompressionDir.setSelection(false);
		}
		boolean ownFolder = decompress && btnSpecifyDecompressionDir.getSelection();
		if (lblDecompressToDir != null && !lblDecompressToDir.isDisposed())
		{
			lblDecompressToDir.setVisible(ownFolder);
		}
		if (txtDecompressToDir != null && !txtDecompressToDir.isDisposed())
		{
			txtDecompressToDir.setVisible(ownFolder);
			if (!ownFolder)
			{
				txtDecompressToDir.setText("");
				attributeMap.remove("DECOMPRESSION_DIRECTORY");
			}
		}
		if (btnDecompressToDir != null && !btnDecompressToDir.isDisposed())
		{
			btnDecompressToDir.setVisible(ownFolder);
		}
	}
}

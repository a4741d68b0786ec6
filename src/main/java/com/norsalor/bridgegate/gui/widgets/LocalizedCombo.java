package com.norsalor.bridgegate.gui.widgets;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A combo whose entries are added as localization keys: it shows the localized text and gives
 * back the key of the entry chosen (getKey), so a screen stores keys whatever the language.
 */
public class LocalizedCombo extends Combo
{
	private final List<String> keys = new ArrayList<String>();

	public LocalizedCombo(Composite parent, int style)
	{
		super(parent, style);
	}

	@Override
	protected void checkSubclass()
	{
		// only the entries differ from a combo
	}

	/**
	 * Adds the entry of the key, shown localized.
	 */
	@Override
	public void add(String key)
	{
		keys.add(key);
		super.add(LocalizedText.getLocalizedString(key));
	}

	@Override
	public void removeAll()
	{
		keys.clear();
		super.removeAll();
	}

	/**
	 * The key of the entry chosen, or null when none is.
	 */
	public String getKey()
	{
		int index = getSelectionIndex();
		return (index >= 0 && index < keys.size()) ? keys.get(index) : null;
	}

	/**
	 * Chooses the entry of the key; an unknown key leaves the choice as it is.
	 */
	public void selectKey(String key)
	{
		int index = keys.indexOf(key);
		if (index >= 0)
		{
			select(index);
		}
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(keys);
	}
}

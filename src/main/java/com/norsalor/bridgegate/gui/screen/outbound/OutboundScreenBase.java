package com.norsalor.bridgegate.gui.screen.outbound;

import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

/**
 * What the screens of the outbound template share: map names as they are stored and as the
 * combos show them. The names of system data (TODAY, HOSTNAME, ...) are localization keys and
 * shown localized; the names of inbound fields and outbound items are shown as they are.
 */
public abstract class OutboundScreenBase
{
	/**
	 * The stored map name of a name the combo shows for the record type.
	 */
	protected String getMapName(String recType, String mapName)
	{
		if (mapName == null)
		{
			return null;
		}
		return Utils.isSystemRecordType(Utils.getCoreRecordType(recType)) ? LocalizedText.getGUIKey(mapName) : mapName;
	}

	/**
	 * The name a combo shows for the stored map name of the record type.
	 */
	protected String getLocalizedMapName(String recType, String mapName)
	{
		if (mapName == null)
		{
			return "";
		}
		return Utils.isSystemRecordType(Utils.getCoreRecordType(recType))
				? LocalizedText.getLocalizedString(mapName, null, false) : mapName;
	}
}

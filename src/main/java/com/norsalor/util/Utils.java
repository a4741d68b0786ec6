package com.norsalor.util;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7DocRepAccessor;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7MessageTypes;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7MsgStructIds;
import com.norsalor.util.log.Log;

import java.util.ArrayList;

/**
 * Server-side helpers of the Workbench API and the server manager: the HL7 repository look-ups
 * behind the template wizards, and pausing the processing of this server.
 */
public class Utils {

	/**
	 * The releases of a data type's document repository: for "HL7" the HL7Versions of the
	 * repository, for any other type an empty list (EDI releases come from EDIUtils).
	 */
	@SuppressWarnings("rawtypes")
	public static ArrayList retrieveDataTypeVersions(String dataType) {
		if ("HL7".equalsIgnoreCase(dataType)) {
			return new ArrayList<Object>(HL7DocRepFactory.getInstance().getReleases());
		}
		return new ArrayList<Object>();
	}

	/** The message types (ADT, ORM, ...) of an HL7 version. */
	public static ArrayList<HL7MessageTypes> retrieveMessageTypesLoad(String hl7Version) {
		return new ArrayList<HL7MessageTypes>(accessor(hl7Version).getMessageTypes());
	}

	/**
	 * The message structures (ADT_A01, ...) of an HL7 version; the part after the type is the
	 * trigger event.
	 */
	public static ArrayList<HL7MsgStructIds> retrieveTriggerEventsLoad(String hl7Version) {
		return new ArrayList<HL7MsgStructIds>(accessor(hl7Version).getMessageStructures());
	}

	private static HL7DocRepAccessor accessor(String hl7Version) {
		return (HL7DocRepAccessor) HL7DocRepFactory.getInstance().getDocRepository(hl7Version);
	}

	/**
	 * Pauses processing on this server: it stops taking scheduled work (the scheduler flag the load
	 * balancer consults is cleared), while running transactions finish. Starting the scheduler
	 * again resumes it.
	 */
	public static void pauseBridgeGteProcessing() {
		BridgeGateController.setBridgeGateSchedulerEnabled(false);
		Log.warn(Utils.class, "Processing paused on this server: scheduled work is no longer started here");
	}
}

package com.norsalor.bridgegate.events;

import java.util.Date;

/**
 * The progress of a workflow run (e.g. "translating row 100 (10%)"), for the screens that show it.
 */
public class WFSessionEvent extends BridgeGateEvent {
	private static final long serialVersionUID = 1L;

	public WFSessionEvent(int type, String status, Date date) {
		super(type, status, date);
	}
}

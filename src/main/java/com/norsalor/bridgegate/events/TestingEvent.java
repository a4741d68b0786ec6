package com.norsalor.bridgegate.events;

import com.norsalor.bridgegate.debug.TestingSession;

import java.util.Date;

/**
 * A step of a test run (a workflow or template run from the Workbench under a testing session):
 * published by the {@link TestingSession} before a workflow item or a translation runs, or at a
 * break point, for the debug session to pause or go on.
 */
public class TestingEvent extends BridgeGateEvent {
	private static final long serialVersionUID = 1L;

	/** Before a workflow item runs. */
	public static final int PRE_EXECUTION = 1;
	/** At a break point: the run waits until it is resumed. */
	public static final int BREAK_UNTIL_RESUME = 3;
	/** Before an outbound template translates. */
	public static final int PRE_TRANSLATE_EXECUTION = 4;
	/** After an outbound template translated. */
	public static final int POST_TRANSLATE_EXECUTION = 5;

	private final transient TestingSession testingSession;

	public TestingEvent(int type, String status, Date date, TestingSession testingSession) {
		super(type, status, date);
		this.testingSession = testingSession;
	}

	/** The testing session that published the event. */
	public TestingSession getTestingSession() {
		return testingSession;
	}
}

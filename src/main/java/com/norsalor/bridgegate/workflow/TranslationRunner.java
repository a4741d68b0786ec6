package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.DataStream;

/**
 * Runs the translation of a translate item: inbound data through the item's conditional
 * templates into the outbound data of each outbound condition.
 */
public class TranslationRunner {

	public static void translate(Translate translate, DataStream in, WFSession wfS) {
		translate.appendErrorMessage("Translation of " + in + " is not available: the template translator is not in this build");
	}
}

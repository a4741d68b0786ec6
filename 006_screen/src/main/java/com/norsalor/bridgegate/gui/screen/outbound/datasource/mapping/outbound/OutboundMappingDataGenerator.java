/*
 * Chooses which mapping-data class builds a MappingData for a condition, field or loop, based on
 * the record type. VARIABLE_COLLECTION, PLUGIN and CUSTOM_DB_FIELD each have their own builder,
 * and any other type, including null, goes to OutboundMappingData.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

public class OutboundMappingDataGenerator {

	/**
	 * forMappingOne selects between the condition's first and second record types, and the same
	 * flag is passed on to the builders that accept it.
	 */
	public static Option<MappingData> generate(final Condition cond, final boolean forMappingOne) {
		final String recordType = forMappingOne ? cond.getRecordType() : cond.getRecordType2();

		if ("VARIABLE_COLLECTION".equals(recordType)) {
			return VariableCollectionMappingData.generate(cond);
		} else if ("PLUGIN".equals(recordType)) {
			return PluginMappingData.generate(cond, forMappingOne);
		} else if ("CUSTOM_DB_FIELD".equals(recordType)) {
			return CustomDBFieldMappingData.generate(cond, forMappingOne);
		} else {
			return OutboundMappingData.generate(cond, forMappingOne);
		}
	}

	public static Option<MappingData> generate(final Field f) {
		final String recordType = f.getRecordType();

		if ("VARIABLE_COLLECTION".equals(recordType)) {
			return VariableCollectionMappingData.generate(f);
		} else if ("PLUGIN".equals(recordType)) {
			return PluginMappingData.generate(f);
		} else if ("CUSTOM_DB_FIELD".equals(recordType)) {
			return CustomDBFieldMappingData.generate(f);
		} else {
			return OutboundMappingData.generate(f);
		}
	}

	/**
	 * Loops are not split by record type and always use OutboundMappingData.
	 */
	public static Option<MappingData> generate(final Loop l) {
		return OutboundMappingData.generate(l);
	}
}

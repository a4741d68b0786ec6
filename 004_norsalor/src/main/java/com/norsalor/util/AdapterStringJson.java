package com.norsalor.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * JSON adapter to handle case when a field already contains JSON
 */
public class AdapterStringJson extends TypeAdapter<String> {
	
	@Override
	public String read(JsonReader reader) throws IOException {
		// Reading is not supported; this adapter only writes.
		throw new UnsupportedOperationException("Unsupported Operation !!!");
	}

	@Override
	public void write(JsonWriter writer, String value) throws IOException {
		// The string is written as raw JSON, without quoting or escaping, so it must already be
		// valid JSON.
		writer.jsonValue(value);
	}

}

package com.norsalor.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** The SUBSTRING (portioning) instructions, masks and record splitting of template fields. */
public class DataFormatUtilTest {

	private static final String US = "\u001f";
	private final DataFormatUtil util = new DataFormatUtil();

	@Test
	public void exactAndRelativePortioning() throws Exception {
		// LEFT and RIGHT take a one-based position counted from that end, then a length. Position
		// 2 from the left of ABCDEFG is B, giving BCD; from the right it is F, ending DEF.
		assertEquals("BCD", util.getSubString("ABCDEFG", "LEFT" + US + "2" + US + "3", null));
		assertEquals("DEF", util.getSubString("ABCDEFG", "RIGHT" + US + "2" + US + "3", null));
		// PARSELEFT takes the occurrence and text of a start marker, then those of an end marker;
		// the text between "year=" and the next ";" is 2024.
		assertEquals("2024", util.getSubString("id=7;year=2024;", "PARSELEFT" + US + "1" + US + "year=" + US + "1" + US + ";", null));
		assertEquals("c", util.getSubString("a/b/c", "PARSERIGHT" + US + "1" + US + "/" + US + "1" + US + "", null));
		// "key=value" has no ";", so without the trailing true the result is empty; with it, the
		// rest of the string after "=" is returned.
		assertEquals("", util.getSubString("key=value", "PARSELEFT" + US + "1" + US + "=" + US + "1" + US + ";", null));
		assertEquals("value", util.getSubString("key=value", "PARSELEFT" + US + "1" + US + "=" + US + "1" + US + ";" + US + "true", null));
	}

	@Test
	public void pathAndRegexPortioning() throws Exception {
		assertEquals("42", util.getSubString("<a><b>42</b></a>", "XPATH" + US + "/a/b" + US + "null", null));
		assertEquals("x", util.getSubString("{\"a\":{\"b\":\"x\"}}", "JSON_PATH" + US + "$.a.b", null));
		assertEquals("123", util.getSubString("order 123 shipped", "REGEX" + US + "(\\d+)", null));
	}

	@Test
	public void maskAndConversion() throws Exception {
		// Digits fill the # positions in order, and the mask supplies the other characters.
		assertEquals("(555) 123-4567", util.mask("555.123.4567", "(###) ###-####"));
		assertEquals("0000042", util.getConversion("42", "LEFT_PAD(7,0)"));
		assertEquals("ABC", util.getConversion("abc", "UPPERCASE"));
	}

	@Test
	@SuppressWarnings("rawtypes")
	public void parentStringsSplitIntoRecords() {
		HashMap<String, Object> recordMap = new HashMap<String, Object>();
		recordMap.put("FIELD_SEPARATOR", US);
		recordMap.put("RECORD_SEPARATOR", "\u001e");
		recordMap.put("RECORD_LIST", new ArrayList<String>(Arrays.asList("MAPNAME")));
		ArrayList records = DataFormatUtil.parseRecord("ISA\u001eGS\u001e", recordMap);
		assertEquals(2, records.size());
		assertEquals("GS", ((HashMap) records.get(1)).get("MAPNAME"));
	}
}

package com.norsalor.util;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.norsalor.bridgegate.Replace;
import com.norsalor.util.log.Log;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

/**
 * The data functions that template fields apply and that the Workbench lets a user try out:
 * portioning (the SUBSTRING instruction of a field), alpha masks, conversion functions, and
 * splitting delimited text into records.
 * <p>
 * A portioning instruction is a list of parts separated by the unit separator (0x1F):
 * <ul>
 *   <li>LEFT|RIGHT, start position (1 = first character, counted from the left or the right end),
 *       number of characters</li>
 *   <li>PARSELEFT|PARSERIGHT, start occurrence, start value, end occurrence, end value [, true]:
 *       the text after the n-th start value and before the following m-th end value, the
 *       occurrences counted from the left or from the right end; an empty start value means the
 *       beginning, an empty end value the end; "true" (lenient) takes the rest of the text when
 *       the end value is missing</li>
 *   <li>XPATH, expression [, namespaces as "prefix=uri" pairs separated by spaces]</li>
 *   <li>JSON_PATH, expression</li>
 *   <li>REGEX, expression: the first match, or its first group when it has groups</li>
 * </ul>
 */
public class DataFormatUtil {

	public static final String FIELD_SEPARATOR = "\u001f";

	/** Conversion functions without parameters. */
	private static final List<String> TEMPLATE_FUNCTIONS = Arrays.asList(
			"UPPERCASE", "LOWERCASE", "CAPITALIZE", "TRIM", "LTRIM", "RTRIM", "REVERSE",
			"DIGITS_ONLY", "LETTERS_ONLY", "ALPHANUMERIC_ONLY", "REMOVE_WHITESPACE",
			"BASE64_ENCODE", "BASE64_DECODE", "URL_ENCODE", "URL_DECODE", "HEX_ENCODE", "HEX_DECODE",
			"XML_ESCAPE", "XML_UNESCAPE", "JSON_ESCAPE", "JSON_UNESCAPE", "HTML_ESCAPE", "HTML_UNESCAPE",
			"MD5", "SHA1", "SHA256", "LENGTH");

	/** Conversion functions that take parameters in parentheses, shown with their parameters. */
	private static final List<String> PARAM_FUNCTIONS = Arrays.asList(
			"LEFT_PAD(length,char)", "RIGHT_PAD(length,char)", "LEFT(count)", "RIGHT(count)",
			"REPEAT(count)", "REMOVE(text)", "DEFAULT(text)");

	private static final Pattern FUNCTION_CALL = Pattern.compile("([A-Z0-9_]+)\\s*\\((.*)\\)", Pattern.DOTALL);

	private final ArrayList<String> errors = new ArrayList<String>();

	/** The errors of the last call that reports its errors here. */
	public ArrayList<String> getErrors() {
		return errors;
	}

	// ------------------------------------------------------------------ records

	/**
	 * Splits delimited text into records: RECORD_SEPARATOR between records, FIELD_SEPARATOR
	 * between fields, and RECORD_LIST the field names in order. Each record becomes a map of field
	 * name to value; fields beyond the names are dropped, missing ones are absent. Empty records
	 * are skipped.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList parseRecord(String data, HashMap recordMap) {
		ArrayList<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
		if (data == null) {
			return records;
		}
		String recordSep = (String) recordMap.get("RECORD_SEPARATOR");
		String fieldSep = (String) recordMap.get("FIELD_SEPARATOR");
		List<String> names = (List<String>) recordMap.get("RECORD_LIST");
		String[] recs = recordSep == null || recordSep.isEmpty() ? new String[] { data }
				: StringUtils.splitByWholeSeparatorPreserveAllTokens(data, recordSep);
		for (String rec : recs) {
			if (rec.isEmpty()) {
				continue;
			}
			String[] values = fieldSep == null || fieldSep.isEmpty() ? new String[] { rec }
					: StringUtils.splitByWholeSeparatorPreserveAllTokens(rec, fieldSep);
			HashMap<String, String> record = new HashMap<String, String>();
			for (int i = 0; names != null && i < names.size() && i < values.length; i++) {
				record.put(names.get(i), values[i]);
			}
			records.add(record);
		}
		return records;
	}

	// ------------------------------------------------------------------ portioning

	/**
	 * The portion of the data that the instruction selects (see the class comment). With an
	 * encoding, LEFT and RIGHT count bytes in that encoding instead of characters. Throws
	 * IllegalArgumentException for an instruction it cannot follow.
	 */
	public String getSubString(String data, String instruction, String encoding) throws Exception {
		if (data == null) {
			return null;
		}
		if (instruction == null || instruction.isEmpty()) {
			return data;
		}
		String[] parts = instruction.split(FIELD_SEPARATOR, -1);
		String type = parts[0].trim().toUpperCase();
		switch (type) {
			case "LEFT":
			case "RIGHT":
				return exactPortion(data, "LEFT".equals(type), intPart(parts, 1), intPart(parts, 2), encoding);
			case "PARSELEFT":
			case "PARSERIGHT":
				return relativePortion(data, "PARSELEFT".equals(type), intPart(parts, 1), part(parts, 2),
						intPart(parts, 3), part(parts, 4), parts.length > 5 && "true".equalsIgnoreCase(parts[5].trim()));
			case "XPATH":
				return xpathPortion(data, part(parts, 1), parts.length > 2 ? parts[2] : null);
			case "JSON_PATH":
				Object value = JsonPath.read(data, part(parts, 1));
				return value == null ? "" : value.toString();
			case "REGEX":
				Matcher m = Pattern.compile(part(parts, 1)).matcher(data);
				if (!m.find()) {
					return "";
				}
				return m.groupCount() > 0 ? StringUtils.defaultString(m.group(1)) : m.group();
			default:
				throw new IllegalArgumentException("Unknown portioning type: " + parts[0]);
		}
	}

	private static String part(String[] parts, int i) {
		if (i >= parts.length) {
			throw new IllegalArgumentException("Portioning instruction lacks part " + (i + 1));
		}
		return parts[i];
	}

	private static int intPart(String[] parts, int i) {
		String p = part(parts, i).trim();
		try {
			return Integer.parseInt(p);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Portioning instruction part " + (i + 1) + " is not a number: " + p);
		}
	}

	private static String exactPortion(String data, boolean fromLeft, int start, int count, String encoding) {
		if (start < 1 || count < 0) {
			throw new IllegalArgumentException("Start position must be 1 or more and the count not negative");
		}
		if (encoding != null && !encoding.isEmpty()) {
			Charset cs = Charset.forName(encoding);
			byte[] bytes = data.getBytes(cs);
			int[] range = range(bytes.length, fromLeft, start, count);
			return new String(bytes, range[0], range[1] - range[0], cs);
		}
		int[] range = range(data.length(), fromLeft, start, count);
		return data.substring(range[0], range[1]);
	}

	/** {begin, end} of count units starting at the 1-based start, from the left or the right end. */
	private static int[] range(int length, boolean fromLeft, int start, int count) {
		int begin;
		int end;
		if (fromLeft) {
			begin = Math.min(start - 1, length);
			end = (int) Math.min((long) begin + count, length);
		} else {
			end = Math.max(length - (start - 1), 0);
			begin = Math.max(end - count, 0);
		}
		return new int[] { begin, end };
	}

	private static String relativePortion(String data, boolean fromLeft, int startOcc, String startValue, int endOcc,
			String endValue, boolean lenient) {
		int begin = 0;
		if (!startValue.isEmpty()) {
			int idx = fromLeft ? StringUtils.ordinalIndexOf(data, startValue, Math.max(startOcc, 1))
					: StringUtils.lastOrdinalIndexOf(data, startValue, Math.max(startOcc, 1));
			if (idx < 0) {
				return "";
			}
			begin = idx + startValue.length();
		}
		String rest = data.substring(begin);
		if (endValue.isEmpty()) {
			return rest;
		}
		int end = StringUtils.ordinalIndexOf(rest, endValue, Math.max(endOcc, 1));
		if (end < 0) {
			return lenient ? rest : "";
		}
		return rest.substring(0, end);
	}

	private static String xpathPortion(String data, String expression, String namespaces) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(namespaces != null && !namespaces.trim().isEmpty() && !"null".equals(namespaces));
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(data)));
		XPath xpath = XPathFactory.newInstance().newXPath();
		if (dbf.isNamespaceAware()) {
			final Map<String, String> prefixes = new HashMap<String, String>();
			for (String pair : namespaces.trim().split("\\s+")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					prefixes.put(pair.substring(0, eq).replaceFirst("^xmlns:", ""), pair.substring(eq + 1).replace("\"", ""));
				}
			}
			xpath.setNamespaceContext(new NamespaceContext() {
				@Override
				public String getNamespaceURI(String prefix) {
					return prefixes.getOrDefault(prefix, "");
				}

				@Override
				public String getPrefix(String uri) {
					for (Map.Entry<String, String> e : prefixes.entrySet()) {
						if (e.getValue().equals(uri)) {
							return e.getKey();
						}
					}
					return null;
				}

				@Override
				public Iterator<String> getPrefixes(String uri) {
					String p = getPrefix(uri);
					return p == null ? new ArrayList<String>().iterator() : Arrays.asList(p).iterator();
				}
			});
		}
		return xpath.evaluate(expression, doc);
	}

	// ------------------------------------------------------------------ replacing

	/**
	 * Applies find/replace and strip rules in their order: VERBATIM replaces every occurrence of
	 * the text, REGEX every match of the expression (groups usable as $1 ...), XPATH sets the text
	 * of the nodes the expression selects in XML data, JSONPATH the values the path selects in
	 * JSON data. A strip removes what it finds (XPATH and JSONPATH remove the nodes). When an XPATH
	 * or JSONPATH rule cannot be applied the error is kept in getErrors() and the result is empty.
	 */
	public String replace(String data, List<Replace> replaceList) throws Exception {
		errors.clear();
		if (data == null || replaceList == null) {
			return data;
		}
		String result = data;
		for (Replace rule : replaceList) {
			String with = rule.isStrip() ? "" : rule.getWith();
			switch (rule.getType()) {
				case Replace.REGEX:
					result = Pattern.compile(rule.getFind()).matcher(result).replaceAll(with);
					break;
				case Replace.XPATH:
					try {
						result = xpathReplace(result, rule.getFind(), rule.isStrip() ? null : with);
					} catch (Exception e) {
						errors.add("XPath " + rule.getFind() + ": " + e.getMessage());
						return "";
					}
					break;
				case Replace.JSONPATH:
					try {
						DocumentContext json = JsonPath.parse(result);
						result = (rule.isStrip() ? json.delete(rule.getFind()) : json.set(rule.getFind(), with)).jsonString();
					} catch (Exception e) {
						errors.add("JSON path " + rule.getFind() + ": " + e.getMessage());
						return "";
					}
					break;
				default:
					result = StringUtils.replace(result, rule.getFind(), with);
			}
		}
		return result;
	}

	private static String xpathReplace(String data, String expression, String with) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(data)));
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(expression, doc, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (with != null) {
				node.setTextContent(with);
			} else if (node instanceof Attr) {
				((Attr) node).getOwnerElement().removeAttributeNode((Attr) node);
			} else if (node.getParentNode() != null) {
				node.getParentNode().removeChild(node);
			}
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		if (!data.trim().startsWith("<?xml")) {
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		}
		StringWriter out = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	// ------------------------------------------------------------------ masking

	/**
	 * Lays the data into an alpha mask: '#' takes the next digit of the data, 'A' the next letter,
	 * '*' the next character of any kind, '\' writes the following mask character as it is; every
	 * other mask character is written as it is. Data characters that do not fit the place are
	 * skipped; the result ends when the data runs out. Example: "(###) ###-####" on "5551234567"
	 * gives "(555) 123-4567".
	 */
	public String mask(String data, String mask) {
		if (data == null || mask == null || mask.isEmpty()) {
			return data;
		}
		StringBuilder out = new StringBuilder();
		int d = 0;
		for (int i = 0; i < mask.length(); i++) {
			char m = mask.charAt(i);
			if (m == '\\' && i + 1 < mask.length()) {
				out.append(mask.charAt(++i));
				continue;
			}
			if (m != '#' && m != 'A' && m != '*') {
				if (d >= data.length()) {
					break;
				}
				out.append(m);
				continue;
			}
			while (d < data.length() && !fits(m, data.charAt(d))) {
				d++;
			}
			if (d >= data.length()) {
				break;
			}
			out.append(data.charAt(d++));
		}
		return out.toString();
	}

	private static boolean fits(char maskChar, char c) {
		switch (maskChar) {
			case '#': return Character.isDigit(c);
			case 'A': return Character.isLetter(c);
			default: return true;
		}
	}

	// ------------------------------------------------------------------ conversions

	/** The conversion functions, with those taking parameters when asked. */
	public static ArrayList<String> getConversionFunctionList(boolean includeParamFunctions) {
		ArrayList<String> list = new ArrayList<String>(TEMPLATE_FUNCTIONS);
		if (includeParamFunctions) {
			list.addAll(PARAM_FUNCTIONS);
		}
		return list;
	}

	/** The conversion functions a template field can name (those without parameters). */
	public static ArrayList<String> getTemplateConversionFunctionList() {
		return getConversionFunctionList(false);
	}

	/**
	 * Applies a conversion function by name, e.g. "UPPERCASE" or "LEFT_PAD(10,0)". Throws
	 * IllegalArgumentException for an unknown function or wrong parameters.
	 */
	public String getConversion(String data, String function) throws Exception {
		if (data == null) {
			return null;
		}
		String f = function.trim().toUpperCase();
		String[] args = new String[0];
		Matcher call = FUNCTION_CALL.matcher(function.trim());
		if (call.matches()) {
			f = call.group(1).toUpperCase();
			args = call.group(2).isEmpty() ? new String[0] : call.group(2).split(",", -1);
		}
		switch (f) {
			case "UPPERCASE": return data.toUpperCase();
			case "LOWERCASE": return data.toLowerCase();
			case "CAPITALIZE": return StringUtils.capitalize(data.toLowerCase());
			case "TRIM": return data.trim();
			case "LTRIM": return StringUtils.stripStart(data, null);
			case "RTRIM": return StringUtils.stripEnd(data, null);
			case "REVERSE": return StringUtils.reverse(data);
			case "DIGITS_ONLY": return data.replaceAll("[^0-9]", "");
			case "LETTERS_ONLY": return data.replaceAll("[^\\p{L}]", "");
			case "ALPHANUMERIC_ONLY": return data.replaceAll("[^\\p{L}0-9]", "");
			case "REMOVE_WHITESPACE": return data.replaceAll("\\s", "");
			case "BASE64_ENCODE": return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
			case "BASE64_DECODE": return new String(Base64.getMimeDecoder().decode(data.trim()), StandardCharsets.UTF_8);
			case "URL_ENCODE": return URLEncoder.encode(data, StandardCharsets.UTF_8);
			case "URL_DECODE": return URLDecoder.decode(data, StandardCharsets.UTF_8);
			case "HEX_ENCODE": return Hex.encodeHexString(data.getBytes(StandardCharsets.UTF_8), false);
			case "HEX_DECODE": return new String(Hex.decodeHex(data.trim()), StandardCharsets.UTF_8);
			case "XML_ESCAPE": return StringEscapeUtils.escapeXml10(data);
			case "XML_UNESCAPE": return StringEscapeUtils.unescapeXml(data);
			case "JSON_ESCAPE": return StringEscapeUtils.escapeJson(data);
			case "JSON_UNESCAPE": return StringEscapeUtils.unescapeJson(data);
			case "HTML_ESCAPE": return StringEscapeUtils.escapeHtml4(data);
			case "HTML_UNESCAPE": return StringEscapeUtils.unescapeHtml4(data);
			case "MD5": return DigestUtils.md5Hex(data.getBytes(StandardCharsets.UTF_8));
			case "SHA1": return DigestUtils.sha1Hex(data.getBytes(StandardCharsets.UTF_8));
			case "SHA256": return DigestUtils.sha256Hex(data.getBytes(StandardCharsets.UTF_8));
			case "LENGTH": return Integer.toString(data.length());
			case "LEFT_PAD": return StringUtils.leftPad(data, intArg(f, args, 0), padChar(args));
			case "RIGHT_PAD": return StringUtils.rightPad(data, intArg(f, args, 0), padChar(args));
			case "LEFT": return StringUtils.left(data, intArg(f, args, 0));
			case "RIGHT": return StringUtils.right(data, intArg(f, args, 0));
			case "REPEAT": return StringUtils.repeat(data, intArg(f, args, 0));
			case "REMOVE": return StringUtils.remove(data, arg(f, args, 0));
			case "DEFAULT": return data.isEmpty() ? arg(f, args, 0) : data;
			default:
				Log.debug(DataFormatUtil.class, "Unknown conversion function " + function);
				throw new IllegalArgumentException("Unknown conversion function: " + function);
		}
	}

	private static String arg(String f, String[] args, int i) {
		if (i >= args.length) {
			throw new IllegalArgumentException(f + " needs parameter " + (i + 1));
		}
		return args[i];
	}

	private static int intArg(String f, String[] args, int i) {
		try {
			return Integer.parseInt(arg(f, args, i).trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(f + " parameter " + (i + 1) + " must be a number");
		}
	}

	private static char padChar(String[] args) {
		return args.length > 1 && !args[1].isEmpty() ? args[1].charAt(0) : ' ';
	}
}

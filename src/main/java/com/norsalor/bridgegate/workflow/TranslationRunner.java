package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.InputTemplateJSONParser;
import com.norsalor.bridgegate.InputTemplateXMLParser;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundLoopProcessor;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutputTemplateJSONParser;
import com.norsalor.bridgegate.OutputTemplateXMLParser;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.Translator;
import com.norsalor.bridgegate.adapter.DBAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.aggregator.OutDataAggregator;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.bridgegate.debug.TestingSession;
import com.norsalor.bridgegate.events.TestingEvent;
import com.norsalor.bridgegate.parser.Parser;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs the translation of a translate item: the inbound data is parsed with the item's
 * conditional inbound template into relations, and each outbound template fed by the item (the
 * send data items taking TRANSLATED_DATA) whose outbound condition holds writes its output, which
 * is kept in the session under its outbound id. Templates are read relative to the account root.
 */
public class TranslationRunner {

	public static void translate(Translate translate, DataStream in, WFSession wfS) {
		ConditionalTemplate ct = chooseTemplate(translate);
		if (ct == null) {
			translate.appendErrorMessage("No inbound template set for " + translate.getName());
			return;
		}
		String inTemplateFile = (ct.getTemplateLocation() != null && ct.getTemplateLocation().length() > 0 ? ct.getTemplateLocation() + "/" : "") + ct.getTemplateName();
		// The data of a database get data item is its open connection, on which the queries of
		// the DATABASE inbound template run.
		IAdapter source = translate.getInboundId() != null ? wfS.getSyncAdapter(translate.getInboundId()) : null;
		Connection con = source instanceof DBAdapter ? ((DBAdapter) source).getConnection() : null;
		// the data is read in the ENCODING of the get data that read it, or the default when it has none (another get data run since may have set its own)
		IWorkflowItem inItem = translate.getInboundId() != null ? wfS.getWfItemById(translate.getInboundId()) : null;
		if (inItem instanceof GetData) wfS.setEncoding(((GetData) inItem).getEncoding());
		Relation root = parse(inTemplateFile, in, con, wfS, translate.getId(), translate.getStatusContainer());
		if (root == null) return;
		wfS.addWfItemVar(translate.getId(), "INBOUND_TEMPLATE", inTemplateFile);
		int outputs = 0;
		for (SendData sd : outboundTargets(ct, root, wfS)) {
			OutboundTemplate ot = sd.getOutboundTemplate();
			if (ot == null && wfS.getWorkflow() != null) ot = (OutboundTemplate) wfS.getWorkflow().getOutboundMap().get(sd.getOutboundId());
			if (ot == null) {
				translate.appendErrorMessage("No outbound template for " + sd.getName());
				continue;
			}
			String output = write(root, ot, wfS, translate.getStatusContainer());
			if (output == null) continue;
			try {
				File out = File.createTempFile("bg_out_" + sd.getOutboundId() + "_", ".dat");
				// written in the ENCODING of the send data taking it
				Files.write(out.toPath(), output.getBytes(Charset.forName(BridgeGateController.getDefaultEncoding(sd.getEncoding() != null ? sd.getEncoding() : wfS.getEncoding()))));
				wfS.addTmpOutboundFileName(new DataStream(out), sd.getOutboundId());
				outputs++;
			} catch (java.io.IOException e) {
				translate.appendErrorMessage("Cannot keep the output of " + sd.getName() + ": " + e.getMessage());
			}
		}
		wfS.addWfItemVar(translate.getId(), "OUTBOUND_COUNT", "" + outputs);
	}

	/**
	 * Parses the data with the inbound template (relative to the account root) into relations;
	 * null, with the error in the status container, when the template cannot be read or the data
	 * does not fit it.
	 */
	public static Relation parse(String inTemplateFile, DataStream in, WFSession wfS, StatusContainer sc) {
		return parse(inTemplateFile, in, null, wfS, null, sc);
	}

	/**
	 * Like parse(String, DataStream, WFSession, StatusContainer); a DATABASE template reads through the connection, and
	 * the data of the translate item wfItemId is read with the workflow session (X12 through its data handler).
	 */
	public static Relation parse(String inTemplateFile, DataStream in, Connection con, WFSession wfS, String wfItemId, StatusContainer sc) {
		HashMap header = new HashMap();
		Record body = new Record();
		// Templates are JSON; an older template still in XML is read by the XML reader.
		boolean read = inTemplateFile != null && inTemplateFile.endsWith(".xml")
				? new InputTemplateXMLParser().readTemplate(body, header, inTemplateFile, new HashMap(), new HashMap(), false)
				: new InputTemplateJSONParser(wfS).readTemplate(body, header, inTemplateFile, new HashMap(), new HashMap(), false);
		if (!read || header.get("FILETYPE") == null) {
			sc.addProcessingError("Cannot read the inbound template " + inTemplateFile);
			return null;
		}
		try {
			Parser parser = Parser.getParser((String) header.get("FILETYPE"));
			parser.setTranslator(new Translator(header, body));
			if (wfItemId != null) {
				parser.setWfSession(wfS);
				parser.setWfItemId(wfItemId);
			}
			String enc = encoding(wfS);
			parser.setInboundEncoding(enc);
			if ("DATABASE".equalsIgnoreCase((String) header.get("FILETYPE"))) {
				if (con == null) {
					sc.addProcessingError("The DATABASE inbound template " + inTemplateFile + " needs the data of a DATABASE get data item");
					return null;
				}
				return parser.parse(con);
			}
			try (Reader r = new InputStreamReader(in.getAsInputStream(), Charset.forName(enc))) {
				return parser.parse(r);
			}
		} catch (Exception e) {
			Log.debug(TranslationRunner.class, "Inbound translation failed", e);
			sc.addTranslationError(inTemplateFile + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Writes the relations with the outbound template; null, with the error in the status
	 * container, when the template cannot be read or writing fails.
	 */
	public static String write(Relation root, OutboundTemplate ot, WFSession wfS, StatusContainer sc) {
		// Templates are JSON; an older template still in XML is read by the XML reader.
		HashMap outHeader;
		Loop outBody, fileHeader, fileTrailer;
		OutputTemplateJSONParser jsonParser = null;
		boolean parsed;
		if (ot.getTemplateFileName() != null && ot.getTemplateFileName().endsWith(".xml")) {
			OutputTemplateXMLParser xmlParser = new OutputTemplateXMLParser(ot, false);
			parsed = xmlParser.readTemplate(false);
			outHeader = xmlParser.getTemplateHeader();
			outBody = xmlParser.getBody();
			fileHeader = xmlParser.getFileHeaderLoop();
			fileTrailer = xmlParser.getFileFooterLoop();
		} else {
			jsonParser = new OutputTemplateJSONParser(ot, wfS, false);
			parsed = jsonParser.isDocParsed();
			outHeader = jsonParser.getTemplateHeader();
			outBody = jsonParser.getBody();
			fileHeader = jsonParser.getFileHeaderLoop();
			fileTrailer = jsonParser.getFileFooterLoop();
		}
		if (!parsed) {
			sc.addProcessingError("Cannot read the outbound template " + ot.getTemplateFile());
			return null;
		}
		OutboundLoopProcessor olp = new OutboundLoopProcessor();
		olp.setObfp(jsonParser);
		olp.setId(ot.getOutboundId());
		olp.setWfSession(wfS);
		olp.setStatusContainer(sc);
		olp.setTemplateHeader(outHeader);
		olp.init();
		// the records are written into an aggregator of the output's data type, as OutputTemplateJSONParser.processLoop writes them (GraphQL output reads its type there)
		olp.setDataAggregator(new OutDataAggregator(olp.getDataType(), outHeader, sc, wfS, ot.getOutboundId(), null));
		// the session variables of the output's EDI version and HL7 delimiters, as OutputTemplateJSONParser.processLoop sets them
		String type = olp.getDataType().getDataTypeString();
		if ("HL7".equals(type) && !"TRUE".equalsIgnoreCase((String) outHeader.get("OVERRIDE_WITH_INBOUND_DEL"))) {
			wfS.putSessionVar(null, "IN_FIELD_DELIMITER", outHeader.get("DELIMITER"));
			wfS.getSessionVarMap(null).put("HL7_ENCODING_CHARACTERS", "" + outHeader.get("GROUP_SEPARATOR") + outHeader.get("REPETITION_DELIMITER") + outHeader.get("ESCAPE_CHARACTER") + outHeader.get("SUBCOMPONENT_DELIMITER"));
		} else if ("EDI".equals(type)) {
			wfS.putSessionVar(null, "OUT_EDI_VERSION", outHeader.get("FILETYPE_VERSION"));
			wfS.putSessionVar(null, "OUT_TRANS_SET", outHeader.get("TXN_SET_TYPE"));
		}
		try {
			if (jsonParser != null && wfS.getTestingSession() != null && wfS.getTestingSession().notify(jsonParser, TestingEvent.PRE_TRANSLATE_EXECUTION, "PRE") == TestingSession.STOP) throw new BridgeGateException("DEBUG_STOP");
			// the template's file header and trailer (FILE_HEADER, FILE_TRAILER) enclose the body
			if (fileHeader != null && !fileHeader.getFieldList().isEmpty()) olp.processLoop(root, fileHeader, true, null);
			olp.preprocessLoop(root, outBody);
			olp.processLoop(root, outBody, true, null);
			olp.processLast(outBody, false);
			if (fileTrailer != null && !fileTrailer.getFieldList().isEmpty()) olp.processLoop(root, fileTrailer, true, null);
			if (jsonParser != null && wfS.getTestingSession() != null && wfS.getTestingSession().notify(jsonParser, TestingEvent.POST_TRANSLATE_EXECUTION, "POST") == TestingSession.STOP) throw new BridgeGateException("DEBUG_STOP");
		} catch (Exception e) {
			Log.debug(TranslationRunner.class, "Outbound translation failed", e);
			sc.addTranslationError(ot.getTemplateFile().getName() + ": " + e.getMessage());
			return null;
		}
		// the data depot record of the log fields, as the output parser writes it after a relation
		if (wfS.getTransaction() != null) DataDepotPersister.getInstance().writeRecord(wfS.getTransaction().getTransactionId(), false, ot.getOutboundId());
		if (!olp.getErrors().isEmpty()) sc.addTranslationError(String.valueOf(olp.getErrors()));
		return olp.getDataAggregator().getAggregateSB().toString();
	}

	private static String encoding(WFSession wfS) {
		return BridgeGateController.getDefaultEncoding(wfS.getEncoding());
	}

	/** The conditional template that applies: the only one, else the one marked default, else the first. */
	private static ConditionalTemplate chooseTemplate(Translate translate) {
		List list = translate.getCondTemplateList();
		if (list == null || list.isEmpty()) return null;
		for (Object o : list) {
			if (((ConditionalTemplate) o).isDefault()) return (ConditionalTemplate) o;
		}
		return (ConditionalTemplate) list.get(0);
	}

	/** The relation, depth first from rel, whose record holds the field mapName; rel when none does. */
	private static Relation holding(Relation rel, String mapName) {
		if (rel.getRelationMap().get(mapName) != null) return rel;
		for (Object v : rel.getRelationMap().values()) {
			for (Object child : v instanceof List ? (List) v : java.util.Collections.singletonList(v)) {
				Relation found = child instanceof Relation ? holding((Relation) child, mapName) : null;
				if (found != null && found.getRelationMap().get(mapName) != null) return found;
			}
		}
		return rel;
	}

	/**
	 * The send data items that take this translation's output: those of the template's outbound
	 * conditions whose conditions hold for the translated data, as an outbound template's IF condition.
	 */
	private static List<SendData> outboundTargets(ConditionalTemplate ct, Relation root, WFSession wfS) {
		List<String> outboundIds = new ArrayList<String>();
		OutboundLoopProcessor olp = new OutboundLoopProcessor();
		olp.setWfSession(wfS);
		for (Object oc : ct.getOutboundConditions()) {
			// a condition naming no record (as a field name typed in the Workbench's dialog) takes the first record holding the field
			if (oc instanceof OutboundCondition && ((OutboundCondition) oc).evaluateTree(c -> olp.valueOf(c, c.getRecordType() == null || c.getRecordType().isEmpty() ? holding(root, c.getMapName()) : root)))
				outboundIds.add(((OutboundCondition) oc).getOutboundId());
		}
		List<SendData> targets = new ArrayList<SendData>();
		if (wfS.getWorkflow() == null) return targets;
		ArrayList flat = new ArrayList();
		Workflow.flatten(wfS.getWorkflow().getItemList(), flat);
		for (Object o : flat) {
			if (!(o instanceof SendData)) continue;
			SendData sd = (SendData) o;
			boolean forwardsInbound = sd.getInboundId() != null && sd.getInboundId().length() > 0;
			if (!forwardsInbound && "TRANSLATED_DATA".equals(sd.getSourceType()) && outboundIds.contains(sd.getOutboundId())) targets.add(sd);
		}
		return targets;
	}
}

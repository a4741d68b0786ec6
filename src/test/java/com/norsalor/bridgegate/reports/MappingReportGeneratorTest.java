/*
 * Produces mapping_report.html in MappingReportGenerator.MAPPING_REPORT_PATH from an XML and from
 * a JSON inbound template and checks that field names appear in it. The XML test first puts the
 * shipped inbound_template.xsl into that folder. A template path that does not exist must raise
 * BridgeGateException.
 */
package com.norsalor.bridgegate.reports;

import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/** The mapping report of an inbound template, made with the shipped mapping_reports XSL. */
public class MappingReportGeneratorTest {

	@Test
	public void inboundTemplateReportListsItsFields() throws Exception {
		File dir = new File(MappingReportGenerator.MAPPING_REPORT_PATH);
		dir.mkdirs();
		File xsl = new File(dir, "inbound_template.xsl");
		File shipped = new File("mapping_reports/inbound_template.xsl");
		// Canonical paths are compared so the copy is skipped when the report folder is the
		// shipped mapping_reports folder itself, which would copy the file onto itself.
		if (!xsl.getCanonicalFile().equals(shipped.getCanonicalFile())) {
			Files.copy(shipped.toPath(), xsl.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File template = new File(getClass().getResource("/templates/p4/orders_db_in.xml").toURI());

		new MappingReportGenerator().transform(template.getPath(), MappingReportGenerator.INBOUND_REPORT);

		File report = new File(dir, "mapping_report.html");
		String html = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		// The report is deleted before the assertion, so a failed check leaves no file behind, and
		// the html passed as the message shows the report on failure.
		report.delete();
		assertTrue(html, html.contains("RECORD_TYPE") && html.contains("MAPNAME=ORDER_NO") && html.contains("MAPNAME=QTY"));
	}

	@Test
	public void jsonTemplateReportListsItsFields() throws Exception {
		File dir = new File(MappingReportGenerator.MAPPING_REPORT_PATH);
		dir.mkdirs();
		File template = new File(getClass().getResource("/templates/p4/orders_in.json").toURI());

		// main takes the same two arguments as transform: the template path and the report type.
		MappingReportGenerator.main(new String[] { template.getPath(), MappingReportGenerator.INBOUND_REPORT });

		File report = new File(dir, "mapping_report.html");
		String html = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		report.delete();
		assertTrue(html, html.contains("Inbound Template Report") && html.contains("ORDER_DATE"));
	}

	@Test(expected = BridgeGateException.class)
	public void missingTemplateIsAnError() throws Exception {
		new MappingReportGenerator().transform("/no/such/template.xml", MappingReportGenerator.INBOUND_REPORT);
	}
}

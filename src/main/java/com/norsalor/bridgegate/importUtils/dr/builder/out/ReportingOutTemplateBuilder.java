package com.norsalor.bridgegate.importUtils.dr.builder.out;

import com.norsalor.bridgegate.importUtils.dr.builder.ReportingTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.builder.TemplateBuildReport;

import java.util.HashMap;
import java.util.List;

/**
 * An outbound builder that reports what went wrong while it built (errors: no template; warnings:
 * parts left out) and whether the template was created.
 */
public abstract class ReportingOutTemplateBuilder extends OutTemplateBuilder implements ReportingTemplateBuilder
{
 private final TemplateBuildReport report = new TemplateBuildReport();
 protected final List<String> errors = report.errors;
 protected final List<String> warnings = report.warnings;

 protected ReportingOutTemplateBuilder(String version, String type)
 {
  super(version, type);
 }

 @Override
 public TemplateBuildReport getReport()
 {
  return report;
 }

 /** Makes the header the template's header; gives it back. */
 protected HashMap<String,Object> applyHeader(HashMap<String,Object> header)
 {
  otMaint.setTemplateHeader(header);
  return header;
 }

 /** Names the template by its file (TEMPLATENAME in its header) and sets the header, when none is set yet. */
 protected void startTemplate(String xmlFileLocation, String xmlFileName, String docRepVersion)
 {
  otMaint.setFileName(xmlFileLocation + java.io.File.separator + xmlFileName);
  if (otMaint.getTemplateHeader() == null)
   setTemplateHeader(xmlFileName, docRepVersion);
 }

 /** Saves the built template when isSave (an error when it cannot be saved); then the template is created. */
 protected void finish(String xmlFileName, boolean isSave)
 {
  report.finish(!isSave || otMaint.saveTemplate() != null, xmlFileName);
 }
}

package com.norsalor.bridgegate.importUtils.dr.builder;

import java.util.List;

/** A template builder whose errors, warnings and outcome are those of its report. */
public interface ReportingTemplateBuilder extends ITemplateBuilder
{
 TemplateBuildReport getReport();

 @Override
 default List<String> getErrors()
 {
  return getReport().errors;
 }

 @Override
 default List<String> getWarnings()
 {
  return getReport().warnings;
 }

 @Override
 default boolean isTemplateCreated()
 {
  return getReport().isTemplateCreated();
 }
}

package com.norsalor.bridgegate.importUtils.dr.hl7;

/**
 * An HL7 data type (e.g. XPN) with its description.
 */
public class HL7DataTypes
{
 private final String dataTypeCode;
 private final String description;

 public HL7DataTypes(String dataTypeCode, String description)
 {
  this.dataTypeCode = dataTypeCode;
  this.description = description;
 }

 public String getDataTypeCode() { return dataTypeCode; }
 public String getDescription() { return description; }
}

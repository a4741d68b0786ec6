package com.norsalor.bridgegate.importUtils.dr.hl7;

/**
 * A segment of the HL7 standard (e.g. PID) with its name.
 */
public class HL7MsgStructIdSegments
{
 private final String segCode;
 private final String description;

 public HL7MsgStructIdSegments(String segCode, String description)
 {
  this.segCode = segCode;
  this.description = description;
 }

 public String getSegCode() { return segCode; }
 public String getDescription() { return description; }
}

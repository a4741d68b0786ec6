package com.norsalor.bridgegate.datatypes;

/**
 * X12 EDI output: elements joined by the element separator (default '*'), segments ended by the
 * segment terminator (default '~').
 */
public class EDIDataType extends DataType
{
 private static final long serialVersionUID = 1L;
 private String segmentTerminator = "~";

 public EDIDataType()
 {
  super("EDI");
  setFieldDelimiter("*");
 }

 public String getSegmentTerminator() { return segmentTerminator; }
 public void setSegmentTerminator(String t) { this.segmentTerminator = (t == null) ? "~" : t; }
}

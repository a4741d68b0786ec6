package com.norsalor.bridgegate.importUtils.dr.hl7;

/**
 * A version of the HL7 standard in the repository (e.g. 2.5).
 */
public class HL7Versions
{
 private final String hl7Version;
 private final String description;

 public HL7Versions(String hl7Version, String description)
 {
  this.hl7Version = hl7Version;
  this.description = description;
 }

 public String getHl7Version() { return hl7Version; }
 public String getDescription() { return description; }

 @Override
 public String toString()
 {
  return hl7Version;
 }
}

package com.norsalor.bridgegate.importUtils.dr.hl7;

/**
 * An HL7 message structure (message type and trigger event, e.g. ADT_A01) with its description.
 */
public class HL7MsgStructIds
{
 private final String messageStructure;
 private final String description;

 public HL7MsgStructIds(String messageStructure, String description)
 {
  this.messageStructure = messageStructure;
  this.description = description;
 }

 public String getMessageStructure() { return messageStructure; }
 public String getDescription() { return description; }
}

package com.norsalor.bridgegate.importUtils.dr.hl7;

/**
 * An HL7 message type (e.g. ADT) with its description.
 */
public class HL7MessageTypes
{
 private final String messageType;
 private final String description;

 public HL7MessageTypes(String messageType, String description)
 {
  this.messageType = messageType;
  this.description = description;
 }

 public String getMessageType() { return messageType; }
 public String getDescription() { return description; }
}

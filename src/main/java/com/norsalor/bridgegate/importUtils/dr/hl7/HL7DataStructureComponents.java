package com.norsalor.bridgegate.importUtils.dr.hl7;

/**
 * A component of an HL7 data structure: its position, its data type, its length and whether it
 * is required (R) or optional (O).
 */
public class HL7DataStructureComponents
{
 private final int seqNo;
 private final HL7DataTypes component;
 private final int length;
 private final String reqOpt;
 private java.util.List<HL7DataStructureComponents> subComponents = new java.util.ArrayList<HL7DataStructureComponents>();

 public HL7DataStructureComponents(int seqNo, HL7DataTypes component, int length, String reqOpt)
 {
  this.seqNo = seqNo;
  this.component = component;
  this.length = length;
  this.reqOpt = reqOpt;
 }

 public int getSeqNo() { return seqNo; }
 public HL7DataTypes getComponent() { return component; }
 public int getLength() { return length; }
 public String getReqOpt() { return reqOpt; }

 /** The components of this component's own data type, when it is a composite. */
 public java.util.List<HL7DataStructureComponents> getSubComponents() { return subComponents; }
 public void setSubComponents(java.util.List<HL7DataStructureComponents> subComponents) { this.subComponents = subComponents; }
 public boolean hasChildren() { return !subComponents.isEmpty(); }
}

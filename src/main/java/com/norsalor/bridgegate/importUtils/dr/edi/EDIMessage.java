/*
 * Holds one transaction set as EDIDocRepAccessor.getMessages builds it from a DR_MESSAGE row,
 * tagged with the release it was asked for; nothing changes after construction.
 */
package com.norsalor.bridgegate.importUtils.dr.edi;

/**
 * A transaction set of a release (e.g. 850 Purchase Order).
 */
public class EDIMessage
{
 private final String releaseUID;
 private final String trxSetID;
 private final String name;

 public EDIMessage(String releaseUID, String trxSetID, String name)
 {
  this.releaseUID = releaseUID;
  this.trxSetID = trxSetID;
  this.name = name;
 }

 public String getReleaseUID() { return releaseUID; }
 public String getTrxSetID() { return trxSetID; }
 public String getName() { return name; }

 @Override
 public String toString()
 {
  // A null name prints as the text null.
  return trxSetID + " " + name;
 }
}

package com.norsalor.bridgegate.domain.audit;

/**
 * An error found while validating EDI data: where it is (segment id, loop id, segment position)
 * and what it is (error code and message).
 */
public class EDIErrorObject
{
 private final String segId;
 private final String loopId;
 private final String segPos;
 private final String errorCode;
 private final String message;

 public EDIErrorObject(String segId, String loopId, String segPos, String errorCode, String message)
 {
  this.segId = segId;
  this.loopId = loopId;
  this.segPos = segPos;
  this.errorCode = errorCode;
  this.message = message;
 }

 public String getSegId() { return segId; }
 public String getLoopId() { return loopId; }
 public String getSegPos() { return segPos; }
 public String getErrorCode() { return errorCode; }
 public String getMessage() { return message; }

 @Override
 public String toString()
 {
  return segId + "/" + loopId + "/" + segPos + " " + errorCode + " " + message;
 }
}

package com.norsalor.bridgegate.parser;

/**
 * Data that does not fit its template: a record that cannot be identified or read.
 */
public class BridgeGateParseException extends Exception
{
 private static final long serialVersionUID = 1L;

 public BridgeGateParseException(String message)
 {
  super(message);
 }

 public BridgeGateParseException(String message, Throwable cause)
 {
  super(message, cause);
 }
}

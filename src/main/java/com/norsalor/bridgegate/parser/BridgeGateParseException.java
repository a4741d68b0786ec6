package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.BridgeGateException;

/**
 * Data that does not fit its template: a record that cannot be identified or read. Unchecked like
 * BridgeGateException, so it can end a translation from wherever the data is read.
 */
public class BridgeGateParseException extends BridgeGateException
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

package com.norsalor.bridgegate.importUtils.dr;

/**
 * A document repository (EDI or HL7 standards) that is missing or cannot be read.
 */
public class RepositoryException extends Exception
{
 private static final long serialVersionUID = 1L;

 public RepositoryException(String message)
 {
  super(message);
 }

 public RepositoryException(String message, Throwable cause)
 {
  super(message, cause);
 }
}

/*
 * Holds five independent validation flags for an EDI template; each starts false, is read and set
 * by its own getter and setter, and all can be cleared together.
 */
package com.norsalor.bridgegate;

import java.io.Serializable;

/**
 * Which validations a generated EDI template turns on.
 */
public class EDITemplateOptions implements Serializable
{
 private static final long serialVersionUID = 1L;
 /**
  * Kept apart from the four narrower flags: no setter ties them, so turning on element validation
  * leaves this one unchanged.
  */
 private boolean validationEnabled;
 private boolean elementValidationEnabled;
 private boolean segmentValidationEnabled;
 private boolean transactionSetValidationEnabled;
 private boolean functionalGroupValidationEnabled;

 /**
  * Resets each of the five flags, giving the same state a newly built instance has, since boolean
  * fields default to false.
  */
 public void setAllOptionsToFalse()
 {
  validationEnabled = false;
  elementValidationEnabled = false;
  segmentValidationEnabled = false;
  transactionSetValidationEnabled = false;
  functionalGroupValidationEnabled = false;
 }

 public boolean isValidationEnabled() { return validationEnabled; }
 public void setValidationEnabled(boolean b) { validationEnabled = b; }
 public boolean isElementValidationEnabled() { return elementValidationEnabled; }
 public void setElementValidationEnabled(boolean b) { elementValidationEnabled = b; }
 public boolean isSegmentValidationEnabled() { return segmentValidationEnabled; }
 public void setSegmentValidationEnabled(boolean b) { segmentValidationEnabled = b; }
 public boolean isTransactionSetValidationEnabled() { return transactionSetValidationEnabled; }
 public void setTransactionSetValidationEnabled(boolean b) { transactionSetValidationEnabled = b; }
 public boolean isFunctionalGroupValidationEnabled() { return functionalGroupValidationEnabled; }
 public void setFunctionalGroupValidationEnabled(boolean b) { functionalGroupValidationEnabled = b; }
}

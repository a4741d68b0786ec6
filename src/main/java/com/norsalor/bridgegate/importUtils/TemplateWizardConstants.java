/*
 * Each value is the same text as its constant's name, so a page stores and reads a setting under
 * one string. They cover the screen and template type, the copied file and its folder, XSD and XML
 * inputs, the root, and the NCPDP standard and release.
 */
package com.norsalor.bridgegate.importUtils;

/**
 * Names of the settings the new-template wizards hand from page to page.
 */
public interface TemplateWizardConstants
{
 public static final String SCREEN_TYPE = "SCREEN_TYPE";
 public static final String TEMPLATETYPE = "TEMPLATETYPE";
 public static final String COPYFILE = "COPYFILE";
 public static final String COPYFILEDIR = "COPYFILEDIR";
 public static final String XSD = "XSD";
 public static final String XML_DATA = "XML_DATA";
 public static final String XML_TEMPLATE = "XML_TEMPLATE";
 public static final String ROOT = "ROOT";
 public static final String NCPDP_STANDARD = "NCPDP_STANDARD";
 public static final String NCPDP_RELEASE = "NCPDP_RELEASE";
}

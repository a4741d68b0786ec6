package com.norsalor.bridgegate.importUtils;

public class TemplateWizardConstants
{
}

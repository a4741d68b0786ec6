package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.InboundTemplateMaintenance;

/**
 * The inbound template opened in the inbound template screen, for the screen's parts.
 */
public class DataProvider
{
	private static InboundTemplateMaintenance inboundTemplate;

	private DataProvider()
	{
	}

	public static void setInboundTemplate(InboundTemplateMaintenance itMaint)
	{
		inboundTemplate = itMaint;
	}

	public static InboundTemplateMaintenance getInboundTemplateMaintenance()
	{
		return inboundTemplate;
	}

	/**
	 * The kind of data the template opened reads (its file type: "XML", "DATABASE", "DELIMITED",
	 * ...); null while none is opened.
	 */
	public static String getDataType()
	{
		return (inboundTemplate == null) ? null : inboundTemplate.getFileType();
	}
}

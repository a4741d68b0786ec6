/*
 * Fills each "[]" placeholder of a message in turn, from left to right. Values given after the
 * last placeholder is used are appended to the end.
 */
package com.norsalor.bridgegate.gui.installer;

public class InstallerDynamicText {

	String message;
	
	public InstallerDynamicText(String message)
	{
		this.message = message;
	}
	
	public void setNextPlaceHolder(String m)
	{
		if (message.contains("[]"))
		{
			String part1 = message.substring(0, message.indexOf("[]"));
			
			String part2 = message.substring(message.indexOf("[]") + 2);
		
			message = part1 + m + part2;
		}else
		{
			message = message + m;
		}
	}
	
	public String getText()
	{
		return message;
	}
}

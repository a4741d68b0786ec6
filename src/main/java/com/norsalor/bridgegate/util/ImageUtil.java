package com.norsalor.bridgegate.util;

/**
 * Class path resource paths of the icons that workflow items name. The server hands the paths to
 * the clients (the Workbench loads them through ImageManager.imageMap, the web views take the
 * file name as the icon name), so the engine itself needs no graphics.
 */
public class ImageUtil {

	public static final String IMAGE_ROOT = "images/en/4.0/";

	public static final String imgVariable16 = IMAGE_ROOT + "variable16.png";
	public static final String imgVariable24x16 = IMAGE_ROOT + "variable24x16.png";
	public static final String imgVariableWithDescr16 = IMAGE_ROOT + "variableWithDescr16.png";
	public static final String imgVariable32 = IMAGE_ROOT + "variable32.png";
	public static final String imgOutboundTemplate16 = IMAGE_ROOT + "outboundTemplate16.png";
	public static final String imgGlobalSubstitution16 = IMAGE_ROOT + "globalSubstitution16.png";
	public static final String imgBlackDot16 = IMAGE_ROOT + "blackDot16.png";
}

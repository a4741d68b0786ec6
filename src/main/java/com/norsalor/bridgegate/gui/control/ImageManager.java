/*
 * Loads the client's images from the class path and keeps them in static fields and a cache.
 * loadImages must run first: it stores the display and the language folder, and then fills each
 * field through getImage. getImage adds the folder to a file name and calls loadImage. imageMap
 * calls the same loadImage with full resource paths. A missing or unreadable image is logged as a
 * warning and comes back as null, so callers must allow for null fields and map values.
 */
package com.norsalor.bridgegate.gui.control;

import com.norsalor.util.log.Log;

import java.io.InputStream;
import java.util.HashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * The images of the Workbench client, loaded once from the class path (images/&lt;language&gt;/4.0/)
 * when the client starts. imageMap hands out the images of workflow items by their resource path
 * and loads each on first use.
 */
public class ImageManager
{
	/**
	 * Each field stays null until loadImages runs, and stays null afterwards when its file is
	 * missing or cannot be read.
	 */
	public static Image imgApplicationIcon16;
	public static Image imgBlackLine;
	public static Image imgBlueSwoosh;
	public static Image imgLine;
	public static Image imgCollapseAll16;
	public static Image imgExpandAll16;
	public static Image imgDownArrowIcon16;
	public static Image imgUpArrowIcon16;
	public static Image imgMagnifyingGlass16;
	public static Image imgPrint16;
	public static Image imgNavigatorIcon16;
	public static Image imgTemplateViewerIcon16;
	public static Image imgViewerIcon16;
	public static Image imgViewerIcon24x16;
	public static Image imgViewerIconWithDescr16;
	public static Image imgInboundTemplate16;
	public static Image imgOutboundTemplate16;
	public static Image imgWorkflow16;
	public static Image imgSchedule24x16;
	public static Image imgDisabledSchedule24x16;
	public static Image imgLoop24x16;
	public static Image imgGraphQL16;
	public static Image imgVariable16;
	public static Image imgGlobalSubstitution16;
	public static Image imgRevisionHistory16;
	public static Image imgTableRowBlank16;
	public static Image imgTableRowCurrent16;
	public static Image imgMessageBoxErrorIcon32;
	public static Image imgFolder16;
	public static Image imgRecord16;
	public static Image imgField16;

	/** Images by resource path, loaded on first use; a path without an image gives null. */
	public static final HashMap<String, Image> imageMap = new HashMap<String, Image>()
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Image get(Object key)
		{
			Image image = super.get(key);
			// The containsKey test keeps a path that once failed (stored with a null value) from
			// being loaded and logged again on every call. A key that is not a String gives null
			// and loads nothing.
			if (image == null && key instanceof String && !containsKey(key))
			{
				image = loadImage((String) key);
				// A null result is stored too, which is what the containsKey test above relies on.
				put((String) key, image);
			}
			return image;
		}
	};

	private static Display display;
	/**
	 * This folder applies only until loadImages replaces it; for example, the language "jp" gives
	 * "images/jp/4.0/".
	 */
	private static String imagePath = "images/en/4.0/";

	private ImageManager()
	{
	}

	/**
	 * Loads every image for the given language folder ("en", "jp", "cn", "es").
	 */
	public static void loadImages(Display d, String resourcePath)
	{
		// The display is set before any image is loaded, so that loadImage uses it instead of the
		// session's display.
		display = d;
		imagePath = "images/" + resourcePath + "/4.0/";

		imgApplicationIcon16 = getImage("bridgegate16.png");
		imgBlackLine = getImage("blackLine.png");
		imgBlueSwoosh = getImage("blueSwoosh.png");
		imgLine = getImage("line.png");
		imgCollapseAll16 = getImage("collapseAll16.png");
		imgExpandAll16 = getImage("expandAll16.png");
		imgDownArrowIcon16 = getImage("downArrow16.png");
		imgUpArrowIcon16 = getImage("upArrow16.png");
		imgMagnifyingGlass16 = getImage("magnifyingGlass16.png");
		imgPrint16 = getImage("print16.png");
		imgNavigatorIcon16 = getImage("navigator16.png");
		imgTemplateViewerIcon16 = getImage("templateViewer16.png");
		imgViewerIcon16 = getImage("viewer16.png");
		imgViewerIcon24x16 = getImage("viewer24x16.png");
		imgViewerIconWithDescr16 = getImage("viewerWithDescr16.png");
		imgInboundTemplate16 = getImage("inboundTemplate16.png");
		imgOutboundTemplate16 = getImage("outboundTemplate16.png");
		imgWorkflow16 = getImage("workflow16.png");
		imgSchedule24x16 = getImage("schedule24x16.png");
		imgDisabledSchedule24x16 = getImage("disabledSchedule24x16.png");
		imgLoop24x16 = getImage("loop24x16.png");
		imgGraphQL16 = getImage("graphQL16.png");
		imgVariable16 = getImage("variable16.png");
		imgGlobalSubstitution16 = getImage("globalSubstitution16.png");
		imgRevisionHistory16 = getImage("revisionHistory16.png");
		imgTableRowBlank16 = getImage("tableRowBlank16.png");
		imgTableRowCurrent16 = getImage("tableRowCurrent16.png");
		imgMessageBoxErrorIcon32 = getImage("messageBoxError32.png");
		imgFolder16 = getImage("folder16.png");
		imgRecord16 = getImage("record16.png");
		imgField16 = getImage("field16.png");
	}

	private static Image getImage(String fileName)
	{
		// For example, after loadImages(d, "en"), the name "folder16.png" loads
		// "images/en/4.0/folder16.png".
		return loadImage(imagePath + fileName);
	}

	/**
	 * Loads the image at the class path resource path (a leading "/" is ignored), or gives null
	 * when there is none.
	 */
	static Image loadImage(String path)
	{
		// Class loader resource names take no leading slash, so "/images/a.png" and "images/a.png"
		// load the same resource, although imageMap caches them under two separate keys.
		String resource = path.startsWith("/") ? path.substring(1) : path;
		// Before loadImages has run, display is null, so the session's display is used.
		Display d = (display != null) ? display : Session.getDisplay();
		// Try-with-resources closes the stream and allows a null stream, which is handled below.
		try (InputStream in = ImageManager.class.getClassLoader().getResourceAsStream(resource))
		{
			if (in == null)
			{
				Log.warn(ImageManager.class, "Unable to locate image: " + resource);
				return null;
			}
			return new Image(d, new ImageData(in));
		}
		catch (Exception e)
		{
			// Any failure, such as bytes that are not a readable image, is logged with its
			// exception and gives null instead of being thrown.
			Log.warn(ImageManager.class, "Unable to load image: " + resource, e);
			return null;
		}
	}
}

package com.norsalor.bridgegate.gui.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The installer's shared state: the attributes the wizard pages hand on to each other (DISPLAY,
 * RESOURCE_PATH, BG_INSTALL_LOCATION, ...), the images, fonts and colours of the pages, and the
 * file operations the install and upgrade steps use.
 */
public class ServerWizardSession {

	private static final Map<String, Object> attributes = new HashMap<>();

	public static Image imgApplicationIcon;
	public static Image imgServerWizard;
	public static Image imgWorld;
	public static Image imgHelp;
	public static Image imgBlueSwoosh;
	public static Image imgBlackLine;

	private static Font dialogTitleFont;
	private static Font dialogDescriptionFont;

	private ServerWizardSession() {
	}

	public static Object getAttribute(String name) {
		return attributes.get(name);
	}

	public static void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	private static Display getDisplay() {
		Display display = (Display) getAttribute("DISPLAY");
		return display != null ? display : Display.getDefault();
	}

	/**
	 * Loads the page images of the current language (RESOURCE_PATH) from images/<language>/.
	 */
	public static void initImages() {
		String resourcePath = (String) getAttribute("RESOURCE_PATH");
		String folder = "images/" + (resourcePath != null ? resourcePath : "en") + "/";
		imgApplicationIcon = loadImage(folder + "bridgegate.gif");
		imgServerWizard = loadImage(folder + "serverWizard.jpg");
		imgWorld = loadImage(folder + "world.gif");
		imgHelp = loadImage(folder + "help.gif");
		imgBlueSwoosh = loadImage(folder + "blueSwoosh.jpg");
		imgBlackLine = loadImage(folder + "blackLine.jpg");
	}

	private static Image loadImage(String name) {
		try (InputStream in = ServerWizardSession.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				System.out.println("Unable to locate resource: " + name);
				return null;
			}
			return new Image(getDisplay(), new ImageData(in));
		} catch (Exception e) {
			System.out.println("Unable to load image " + name + ": " + e.getMessage());
			return null;
		}
	}

	public static Color getWhite() {
		return getDisplay().getSystemColor(SWT.COLOR_WHITE);
	}

	public static Font getDialogTitleFont() {
		if (dialogTitleFont == null || dialogTitleFont.isDisposed()) {
			dialogTitleFont = deriveFont(2, SWT.BOLD);
		}
		return dialogTitleFont;
	}

	public static Font getDialogDescriptionFont() {
		if (dialogDescriptionFont == null || dialogDescriptionFont.isDisposed()) {
			dialogDescriptionFont = deriveFont(0, SWT.NORMAL);
		}
		return dialogDescriptionFont;
	}

	private static Font deriveFont(int extraHeight, int style) {
		Display display = getDisplay();
		FontData[] data = display.getSystemFont().getFontData();
		for (FontData fd : data) {
			fd.setHeight(fd.getHeight() + extraHeight);
			fd.setStyle(style);
		}
		return new Font(display, data);
	}

	/**
	 * Copies one file; the target's folder is created where missing. Returns false when the copy
	 * failed.
	 */
	public static boolean copyFile(String from, String to) {
		try {
			File target = new File(to);
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			System.out.println("Could not copy " + from + " to " + to + ": " + e);
			return false;
		}
	}

	/**
	 * Copies a folder with everything under it into dst, replacing files that exist there.
	 */
	public static void copyDirectory(File src, File dst) {
		if (!src.isDirectory()) {
			return;
		}
		Path from = src.toPath();
		Path to = dst.toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			paths.forEach(p -> {
				Path target = to.resolve(from.relativize(p).toString());
				try {
					if (Files.isDirectory(p)) {
						Files.createDirectories(target);
					} else {
						Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
					}
				} catch (IOException e) {
					System.out.println("Could not copy " + p + " to " + target + ": " + e);
				}
			});
		} catch (IOException e) {
			System.out.println("Could not copy " + src + " to " + dst + ": " + e);
		}
	}

	/**
	 * Deletes a folder and everything under it. Returns whether it is gone.
	 */
	public static boolean deleteDirectory(File dir) {
		try {
			Utils.deleteRecursively(dir.toPath());
		} catch (IOException e) {
			System.out.println("Could not delete " + dir + ": " + e);
		}
		return !dir.exists();
	}

	/**
	 * The bytes of all files under path.
	 */
	public static long getSize(Path path) {
		try (Stream<Path> paths = Files.walk(path)) {
			return paths.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * The drive list: the localized SELECT prompt (nothing chosen), then the file system roots the
	 * server can be installed on (C:\, D:\, ... on Windows).
	 */
	public static String[] getAvailableDriveLetters() {
		return Stream.concat(Stream.of(InstallerLocalizedText.getLocalizedString("SELECT")),
				Stream.of(File.listRoots()).map(File::getPath)).toArray(String[]::new);
	}

	/**
	 * The brand of this installation medium: the NAME of the PRODUCT_BRAND element of
	 * ./conf/bridgegate.xml, BRIDGEGATE_STANDARD where there is none.
	 */
	public static String getProductBrand() {
		File config = new File("conf/bridgegate.xml");
		if (config.exists()) {
			try (InputStream in = new FileInputStream(config)) {
				Document doc = Utils.parseXML(in);
				NodeList brands = doc.getElementsByTagName("PRODUCT_BRAND");
				if (brands.getLength() > 0) {
					String name = ((org.w3c.dom.Element) brands.item(0)).getAttribute("NAME");
					if (!name.isEmpty()) {
						return name;
					}
				}
			} catch (Exception e) {
				System.out.println("Could not read the product brand from " + config + ": " + e);
			}
		}
		return "BRIDGEGATE_STANDARD";
	}
}

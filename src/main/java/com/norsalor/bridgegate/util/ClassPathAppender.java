package com.norsalor.bridgegate.util;

import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Adds a jar (a plugin library) to the class path of the loader that loads the project's classes,
 * so classes in it can be loaded by name afterwards. Works with the web container's loader
 * (Jetty's WebAppClassLoader, public addClassPath) and with any URLClassLoader.
 */
public class ClassPathAppender {

	public static void addFile(String path) throws IOException {
		addFile(new File(path));
	}

	public static void addFile(File file) throws IOException {
		if (!file.exists()) {
			throw new IOException("No such file to add to the class path: " + file.getAbsolutePath());
		}
		addURL(file.toURI().toURL());
	}

	public static synchronized void addURL(URL url) throws IOException {
		ClassLoader loader = ClassPathAppender.class.getClassLoader();
		if (isOnClassPath(loader, url)) {
			return;
		}
		// a container loader with a public method for it
		try {
			Method addClassPath = loader.getClass().getMethod("addClassPath", String.class);
			addClassPath.invoke(loader, url.toExternalForm());
			Log.debug(ClassPathAppender.class, "Added to the class path: " + url);
			return;
		} catch (NoSuchMethodException e) {
			// not such a loader, try the URLClassLoader way
		} catch (ReflectiveOperationException e) {
			throw new IOException("Unable to add " + url + " to the class path: " + e.getMessage(), e);
		}
		if (loader instanceof URLClassLoader) {
			try {
				Method addUrl = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
				addUrl.setAccessible(true);
				addUrl.invoke(loader, url);
				Log.debug(ClassPathAppender.class, "Added to the class path: " + url);
				return;
			} catch (ReflectiveOperationException | RuntimeException e) {
				throw new IOException("Unable to add " + url + " to the class path: " + e.getMessage(), e);
			}
		}
		throw new IOException("The class loader " + loader.getClass().getName()
				+ " cannot be extended; put " + url + " on the class path at start");
	}

	private static boolean isOnClassPath(ClassLoader loader, URL url) {
		if (loader instanceof URLClassLoader) {
			for (URL u : ((URLClassLoader) loader).getURLs()) {
				if (u.equals(url)) {
					return true;
				}
			}
		}
		return false;
	}
}

package com.norsalor.bridgegate;

import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Hack for defining additional class paths at runtime
 */
public class ClassPathHack {
    /**
     * Signature used to look up URLClassLoader.addURL(URL) by reflection.
     */
    private static final Class<?>[] parameters = new Class[]{URL.class};

    /**
     * adds file to classpath
     *
     * @param s file to add
     * @param c classLoader to add file to
     * @throws IOException
     */
    public static void addFile(String s, ClassLoader c) throws IOException {
        File f = new File(s);
        addFile(f, c);
    }

    /**
     * adds file to classpath
     *
     * @param f file to add
     * @param c classLoader to add file to
     * @throws IOException
     */
    public static void addFile(File f, ClassLoader c) throws IOException {
        // Goes through URI first so the file path is turned into a proper file: URL.
        addURL(f.toURI().toURL(), c);
    }

    /**
     * attempts to add a URL to a classLoader's classpath.
     *
     * @param u URL to add
     * @param c classLoader to add URL to
     */
    public static void addURL(URL u, ClassLoader c) throws IOException {
        // Only URLClassLoader instances are handled; any other loader, including null, is logged
        // at debug level and the call returns without adding anything.
        if (c instanceof URLClassLoader sysloader) {
            Class<?> sysclass = URLClassLoader.class;

            try {
                // addURL is protected on URLClassLoader, so it is reached reflectively and made
                // accessible before being invoked.
                Method method = sysclass.getDeclaredMethod("addURL", parameters);
                method.setAccessible(true);
                method.invoke(sysloader, u);
            } catch (Throwable t) {
                // Any reflective failure, such as denied access, is printed and rethrown as
                // IOException so callers see a single checked failure type.
                t.printStackTrace();
                throw new IOException("Error, could not add URL to system classloader");
            }
        } else {
            Log.debug(
                    ClassPathHack.class,
                    () -> "Error, could not add URL" + (u != null ? u.getPath() : "") + " to classloader " + (c != null ? c.getName() : "") + " not an instanceof URLClassLoader"
            );
        }

    }

}

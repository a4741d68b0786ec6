package com.norsalor.bridgegate;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loader that checks the parent, then the system loader, and only then its own jar URLs, so a
 * class present in both places comes from the parent.
 */
public class BGClassloader extends URLClassLoader {

 private final ClassLoader sysClzLoader;
 public BGClassloader(ClassLoader parent)
 {
     this(getClassPath(), parent);
 }

 public BGClassloader(URL[] urls, ClassLoader parent) 
 {
     super(urls, parent);
     // Captured once so the fallback lookup does not call getSystemClassLoader on every miss.
     this.sysClzLoader = getSystemClassLoader();
 }

 @Override
 protected Class<?> loadClass(String name, boolean resolve)
 		throws ClassNotFoundException 
 {
     // try to find class in cache
     Class<?> loadedClass = findLoadedClass(name);

     // lets not find the class ourself, and let parents do the work
     if (loadedClass == null) 
     {
         try 
         {
             // Get the parent class loader to delegate to
             loadedClass = super.loadClass(name, resolve);
         } 
         catch (ClassNotFoundException cnfe) 
         {
             try 
             {
                 // if the class does not exist, let system class loader find it
                 if (sysClzLoader != null)
                 {
                     // Resolution for this path happens below, since this call does not pass the
                     // resolve flag.
                     loadedClass = sysClzLoader.loadClass(name);
                 }
             } 
             catch (ClassNotFoundException cnfe2) 
             {
                 // last resort: look the class up in our own URLs
                 loadedClass = findClass(name);
             }
         }
     // Logs only misses on the loaded-class cache, so each class is printed about once per loader.
     System.out.println("Attempted to load class= " + name + " loadedClass=" + (loadedClass != null ? loadedClass.getName() : "null"));

     }
     // resolve the class if necessary
     if (resolve && loadedClass != null)
         resolveClass(loadedClass);

     return loadedClass;
 }

 /**
* using the System property BRIDGEGATE_ROOT get the class path
*/
	private static URL[] getClassPath()
	{
		List<URL> urls = new ArrayList<URL>();
                String folderPath = null;

		try
                {
                    System.out.println("starting getClassPath");
                    String appRootDirParam = System.getProperty("BRIDGEGATE_ROOT");
                    // An unset property yields the path prefix "null", so the folder is not found
                    // and the URL list stays empty.
                    folderPath = appRootDirParam + "/server/webapps/ROOT/WEB-INF/lib";
                    File directory = new File(folderPath);
                    // listFiles returns null for a missing folder; the loop then throws and the
                    // outer catch leaves the list empty.
                    File[] files = directory.listFiles();
                    for (File file : files) {
                        try
                        {
                            // Every entry in the folder is added, not just jar files.
                            urls.add( file.toURI().toURL());
                        }
                        catch(Exception fe){
                            System.out.println("Unable to load files from Path = " + file.getAbsolutePath());
                        }
                    }
                }
                catch (Exception e)
                {
                  System.out.println("Unable to get files from Path = " + folderPath);
                }
              return (URL[])urls.toArray(new URL[0]);
	}
}

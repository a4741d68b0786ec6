/*
 * Starts a server program whose class is named by the first command-line argument, loading it
 * through a BGClassloader built over the jars in the BRIDGEGATE_ROOT web-app lib folder. The
 * custom loader becomes the thread context loader, the named class is loaded through it and its
 * static main is called by reflection. A shutdown hook then restores the earlier context loader
 * and closes the custom loader when the JVM exits. Without an argument it prints setup guidance
 * and returns.
 */
package com.norsalor.bridgegate;

import java.lang.reflect.Method;

public class BGBootstrap {

    public static void main(String [] args)
    {   
        System.out.println("BGBootstrap loaded");
        String classToRun = "";

        // A null or empty argument array leaves classToRun empty, which sends control to the usage
        // branch below.
        if ( args != null && args.length > 0 ) {
            classToRun = args[0];
        }
        System.out.println("theClassToRun=" + (classToRun != null ? classToRun: "null"));
        if ( classToRun != null && !classToRun.isEmpty() ) {
            try {
                System.out.println("BGBootstrap starting");
                ClassLoader contextCL = Thread.currentThread().getContextClassLoader();
                System.out.println("contextCL=" + (contextCL != null ? contextCL.getClass().toString(): "null"));
                ClassLoader systemCL = ClassLoader.getSystemClassLoader();
                System.out.println("systemCL=" + (systemCL != null ? systemCL.getClass().toString(): "null"));
                ClassLoader parentCL = BGBootstrap.class.getClassLoader();
                System.out.println("parentCL=" + (parentCL != null ? parentCL.getClass().toString(): "null"));
                // The one-argument constructor gathers its URLs from the BRIDGEGATE_ROOT system
                // property, so that property must be set before this line.
                final BGClassloader customClassloader = new BGClassloader(parentCL);
                System.out.println("customClassloader=" + (customClassloader != null ? customClassloader.getClass().toString() + " parent=" + customClassloader.getParent() : "null"));
                try {
                    // Set before loading the target so code in the target that uses the context
                    // loader resolves classes through the custom loader.
                    Thread.currentThread().setContextClassLoader(customClassloader);
                    System.out.println("Thread.currentThread() ContextClassLoader=" + (Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader().getClass().toString(): "null"));
                    Class theClassToRun = customClassloader.loadClass(classToRun);
                    if (theClassToRun != null) {
                        // getDeclaredMethod only sees a main declared on the class itself; if none
                        // exists it throws NoSuchMethodException, which the outer catch prints.
                        Method mainMethod = theClassToRun.getDeclaredMethod("main", new Class[]{java.lang.String[].class});
                        // The receiver is null because main is static, and the whole args array is
                        // forwarded, so for args {"com.x.Server", "-p"} the target's main still
                        // receives the class name as its first element.
                        mainMethod.invoke(null, new Object[]{args});
                    }

                } finally {                
                    // shutdown hook to free the BGClassloader jars in use
                    try{
                        // Registered in the finally block so it is added whether the target's main
                        // returns or throws; closing the loader is deferred to JVM shutdown so
                        // threads the target started can keep loading classes from its jars.
                        Runtime.getRuntime().addShutdownHook(new Thread("BGClassloader-Shutdown-thread") {
                                @Override
                                public void run()
                                {
                                    System.out.println("BGClassloader-Shutdown-thread");
                                    try
                                    {
                                        System.out.println("reset Thread.currentThread() ContextClassLoader");
                                        Thread.currentThread().setContextClassLoader(contextCL);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    try
                                    {
                                        System.out.println("close BGClassloader");
                                        // Closing the URLClassLoader releases its open jar files.
                                        customClassloader.close();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                        });
                    }catch(Exception e1){}
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            // Reached only when no class name was given.
            System.out.println("BGBootstrap is unable to start due to missing full package name of the class to run.");
            System.out.println("NOTE: the YAJSW service.conf file must have as the first app parameter the ful package name of the class to run.");
            System.out.println("For AS2 - bg_as2_service.conf must have: wrapper.app.parameter.1=com.norsalor.as2.app.AS2Server");
            System.out.println("For FTP - bg_ftp_service.conf must have: wrapper.app.parameter.1=com.norsalor.ftp.server.ftpd");
            System.out.println("For SSH - bg_ssh_service.conf must have: wrapper.app.parameter.1=com.norsalor.ftp.ssh.server.SSHDaemon");
      }
    }
}

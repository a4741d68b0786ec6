/*
 * Locates log4j2 configuration files under an install root and loads them into the Log4j2 logger
 * context. getRootDir derives the root from the working directory, and the three path getters
 * build a file path under that root and check that it exists, also checking a fixed location under
 * /bridgegate. The three initialize methods take those paths, set the log4j.configurationFile
 * system property, then initialize, reconfigure or relocate the context. makePathConsistant
 * normalizes separators so root detection and existence checks work with either slash style.
 * Problems are printed to standard output rather than thrown.
 */
package com.norsalor.util.log;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;

public class LogInitializer {
	
	/**
	 * Builds <root>/FTPServer/log4j2.properties from getRootDir and checks the normalized path.
	 * When it is missing, it also checks /bridgegate/FTPServer/log4j2.properties, and the second
	 * check only decides which message is printed. Returns the root-based path, or the empty
	 * string if an exception occurs before it is built.
	 */
	public static String getFtpLog4j2PropertiesDir() {
     	String ftpLog4j2PropertiesDir = "";
     	
     	try {
			String rootDir = getRootDir();
			
			ftpLog4j2PropertiesDir = rootDir + File.separator + "FTPServer" + File.separator + "log4j2.properties";
           
            File ftpLog4j2PropertiesFile = new File(makePathConsistant(ftpLog4j2PropertiesDir));
            
            if (!ftpLog4j2PropertiesFile.exists()) {
            	String defaultFtpLg4j2PropertiesDir = File.separator + "bridgegate" + File.separator + "FTPServer" + File.separator + "log4j2.properties" ;
            	 System.out.println("[com.norsalor.util.log.LogInitializer] - FTP log4J2 Properties file NOT found here: " + ftpLog4j2PropertiesDir + "  trying default at: " + defaultFtpLg4j2PropertiesDir);
                 ftpLog4j2PropertiesFile = new File(makePathConsistant(defaultFtpLg4j2PropertiesDir));                
            }
                       
            if (!ftpLog4j2PropertiesFile.exists()) {
           	   System.out.println("[com.norsalor.util.log.LogInitializer] - FTP log4J2 Properties file NOT found here: " + ftpLog4j2PropertiesDir);
            } else {
           	   System.out.println("[com.norsalor.util.log.LogInitializer] - FTP log4J2 Properties file found here: " + ftpLog4j2PropertiesDir);
            }
		} catch (Exception ex) {
			 System.out.println("[com.norsalor.util.log.LogInitializer] - initializeLog4j2() error:" + ex.getMessage());
		} 
		
		return ftpLog4j2PropertiesDir;
	}
	
	/**
	 * Same lookup as the FTP variant. The primary file is
	 * <root>/FTPServer/SFTPServerlog4j2.properties, and
	 * /bridgegate/FTPServer/SFTPServer/log4j2.properties is checked when it is missing.
	 */
	public static String getSSHLog4j2PropertiesDir() {
     	String sshLog4j2PropertiesDir = "";
     	
     	try {
			String rootDir = getRootDir();
			
			sshLog4j2PropertiesDir = rootDir + File.separator + "FTPServer" + File.separator + "SFTPServerlog4j2.properties";
           
            File sshLog4j2PropertiesFile = new File(makePathConsistant(sshLog4j2PropertiesDir));
            
            if (!sshLog4j2PropertiesFile.exists()) {
            	String defaultFtpLg4j2PropertiesDir = File.separator + "bridgegate" + File.separator + "FTPServer" + File.separator + "SFTPServer" + File.separator + "log4j2.properties" ;
            	System.out.println("[com.norsalor.util.log.LogInitializer] - FTP log4J2 Properties file NOT found here: " + sshLog4j2PropertiesDir + "  trying default at: " + defaultFtpLg4j2PropertiesDir);
            	sshLog4j2PropertiesFile = new File(makePathConsistant(defaultFtpLg4j2PropertiesDir));                
            }
                       
            if (!sshLog4j2PropertiesFile.exists()) {
           	   System.out.println("[com.norsalor.util.log.LogInitializer] - FTP log4J2 Properties file NOT found here: " + sshLog4j2PropertiesDir);
            } else {
           	   System.out.println("[com.norsalor.util.log.LogInitializer] - FTP log4J2 Properties file found here: " + sshLog4j2PropertiesDir);
            }
		} catch (Exception ex) {
			 System.out.println("[com.norsalor.util.log.LogInitializer] - initializeLog4j2() error:" + ex.getMessage());
		} 
		
		return sshLog4j2PropertiesDir;
	}

	
	/**
	 * Same lookup for <root>/conf/log4j2.xml, checking /bridgegate/conf/log4j2.xml when it is
	 * missing. initializeLog4j2 uses the result.
	 */
	public static String getLog4j2XmlDir() {
     	String log4j2XmlDir = "";
     	
     	try {
			String rootDir = getRootDir();
			
			log4j2XmlDir = rootDir + File.separator + "conf" + File.separator + "log4j2.xml";
           
            File sshLog4j2XmlFile = new File(makePathConsistant(log4j2XmlDir));
            
            if (!sshLog4j2XmlFile.exists()) {
            	String defaultFtpLg4j2XmlDir = File.separator + "bridgegate" + File.separator + "conf" + File.separator + "log4j2.xml" ;
            	System.out.println("[com.norsalor.util.log.LogInitializer] - FTP log4J2 Xml file NOT found here: " + log4j2XmlDir + "  trying default at: " + defaultFtpLg4j2XmlDir);
            	sshLog4j2XmlFile = new File(makePathConsistant(defaultFtpLg4j2XmlDir));                
            }
                       
            if (!sshLog4j2XmlFile.exists()) {
           	   System.out.println("[com.norsalor.util.log.LogInitializer] - FTP log4J2 Xml file NOT found here: " + log4j2XmlDir);
            } else {
           	   System.out.println("[com.norsalor.util.log.LogInitializer] - FTP log4J2 Xml file found here: " + log4j2XmlDir);
            }
		} catch (Exception ex) {
			 System.out.println("[com.norsalor.util.log.LogInitializer] - initializeLog4j2() error:" + ex.getMessage());
		} 
		
		return log4j2XmlDir;
	}
	
	/**
	 * Returns the current context's name. It returns the four-character string "null" when there
	 * is no context or the lookup throws.
	 */
	public static String getLoggerContextName() {
		String loggerContextName = "null";

		try {
			LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
			if (ctx != null) {
				loggerContextName = ctx.getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return loggerContextName;
	}

	/**
	 * Walks context, configuration and configuration source in turn. Any null link leaves the
	 * string "null", and exceptions are printed rather than thrown.
	 */
	public static String getLoggerContextConfigPath() {
		String loggerContextConfigPath = "null";
		
		try {
			LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
			
			if (ctx != null) {
				Configuration config = ctx.getConfiguration();
				
				if (config != null) {
					ConfigurationSource source = config.getConfigurationSource();
					
					loggerContextConfigPath = (source != null ? source.getLocation() : "null");	
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return loggerContextConfigPath;
	}
	
	public static String getRootDir() {
		// Kept when user.dir is unset or empty, contains no "/bin", or reading it fails.
		String rootDir = "/bridgegate";
		
		try {
			String startDir = System.getProperty("user.dir");
			
			if (startDir != null && !startDir.isEmpty()) {
				// Normalizing first lets a Windows directory match "/bin". For example,
				// C:\bridgegate\bin becomes C:/bridgegate/bin, which gives the root C:/bridgegate.
				startDir = makePathConsistant(startDir);
				
				// the install root is the part of the working directory before "/bin"
	 			if (startDir.contains("/bin")) {
					// indexOf takes the first occurrence, so /opt/app/bin/tools yields /opt/app.
					rootDir = startDir.substring(0, startDir.indexOf("/bin"));
				}
	        }	 
		} catch (Exception ex) {
		    System.out.println("[com.norsalor.util.log.LogInitializer] - getRootDir() error:" + ex.getMessage());
		} finally {
			// Runs on every path, so the chosen root is printed even when it is the default.
			System.out.println("Configuring log4j2 rootDir="+rootDir);
		}
		
		return rootDir;
	}
	
	
	/**
	 * Configures nothing unless the path from getFtpLog4j2PropertiesDir exists, and prints a
	 * message otherwise. The system property is set before initialize so Log4j2's own default
	 * lookup names the same file.
	 */
	public static void initializeFTPLog4j2() {
		String log4j2PropertiesDir = "";
		
		try {
			log4j2PropertiesDir = getFtpLog4j2PropertiesDir();
	        File log4j2PropertiesFile = new File(log4j2PropertiesDir);
	        
	        if (log4j2PropertiesFile.exists()) {
	            System.setProperty("log4j.configurationFile", log4j2PropertiesFile.getAbsolutePath());	

	            // Creates a context named BridgeGateFTPContext from the file. The check below
	            // handles the case where getContext then returns a context under another name.
	            Configurator.initialize("BridgeGateFTPContext", Thread.currentThread().getContextClassLoader(), log4j2PropertiesFile.toURI());

	           LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
	          
	           // an already existing context keeps its name, so reload it with this file
	           if (logContext != null && ! logContext.getName().startsWith("BridgeGateFTPContext")) {
		           Configurator.reconfigure(log4j2PropertiesFile.toURI());
	           }	
	        } else {
	            System.out.println("[com.norsalor.util.log.LogInitializer] - failed to Configure  log4J2, file NOT found here: " + log4j2PropertiesFile.getAbsolutePath());
	        }
		} catch (Exception ex) {
			 System.out.println("[com.norsalor.util.log.LogInitializer] - failed to Configure  log4J2, file NOT found here: " + log4j2PropertiesDir);
			 System.out.println("[com.norsalor.util.log.LogInitializer] - initializeLog4j2() error:" + ex.getMessage());
		}
	}
	
	/**
	 * Mirrors initializeFTPLog4j2 for the SFTP properties file and the context name
	 * BridgeGateSSHContext. It reconfigures when the current context carries a different name.
	 */
	public static void initializeSSHLog4j2() {
		String log4j2PropertiesDir = "";
		
		try {
			log4j2PropertiesDir = getSSHLog4j2PropertiesDir();
	        File log4j2PropertiesFile = new File(log4j2PropertiesDir);
	        
	        if (log4j2PropertiesFile.exists()) {
	            System.setProperty("log4j.configurationFile", log4j2PropertiesFile.getAbsolutePath());	

	            Configurator.initialize("BridgeGateSSHContext", Thread.currentThread().getContextClassLoader(), log4j2PropertiesFile.toURI());

	           LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
	          
	           if (logContext != null && ! logContext.getName().startsWith("BridgeGateSSHContext")) {
		           Configurator.reconfigure(log4j2PropertiesFile.toURI());
	           }	
	        } else {
	            System.out.println("[com.norsalor.util.log.LogInitializer] - failed to Configure  log4J2, file NOT found here: " + log4j2PropertiesFile.getAbsolutePath());
	        }
		} catch (Exception ex) {
			 System.out.println("[com.norsalor.util.log.LogInitializer] - initializeLog4j2() error:" + ex.getMessage());
		}
	}
	
	/**
	 * Points the existing context at the XML file instead of creating a named context.
	 */
	public static void initializeLog4j2() {
		String log4j2XmlDir = "";
		
		try {
			log4j2XmlDir = getLog4j2XmlDir();
	        File log4j2XmlFile = new File(log4j2XmlDir);
	        
	        if (log4j2XmlFile.exists()) {
	            System.setProperty("log4j.configurationFile", log4j2XmlFile.getAbsolutePath());
	                    	
	            try {
	            	LoggerContext context = (LoggerContext) LogManager.getContext(false);
	            	// setConfigLocation makes the current context reload from the new URI.
	            	context.setConfigLocation(log4j2XmlFile.toURI());
	            } catch (Exception e) {
	            	// Reached when the cast fails, the context is null, or setConfigLocation
	            	// throws. Configurator.reconfigure then applies the same file.
	            	Configurator.reconfigure(log4j2XmlFile.toURI());
	            }
	        } else {
	            System.out.println("[com.norsalor.util.log.LogInitializer] - failed to Configure  log4J2, file NOT found here: " + log4j2XmlFile.getAbsolutePath());
	        }
		} catch (Exception ex) {
			 System.out.println("[com.norsalor.util.log.LogInitializer] - initializeLog4j2() error:" + ex.getMessage());
		}
	}

	/**
	 * Returns "" for null. Trace: \\server\share//logs keeps the \\ prefix, the rest collapses to
	 * server\share/logs, and backslash replacement gives \\server/share/logs.
	 */
	public static String makePathConsistant(String path) {
	    
	    if (path == null)
	    	return "";
	
	    String prefix = "";
	    
	    if (path == null)
	    	return "";
	
	    // keep a leading UNC prefix, turn every other backslash into a slash
	    if (path.startsWith("\\\\")) {
	    	prefix = "\\\\";
	      path = path.substring(2);
	    }
	
	    // Loops until no double slash remains, because a single replace turns /a///b into /a//b,
	    // and the second pass gives /a/b.
	    while (path.contains("//"))
	      path = path.replace("//", "/");
	
	    // Each pair of backslashes becomes one slash before single backslashes are converted. So
	    // a\\b yields a/b rather than a//b.
	    while (path.contains("\\\\"))
	      path = path.replace("\\\\", "/");
	
	    while (path.contains("\\"))
	      path = path.replace("\\", "/");
	
	    return prefix + path;
	}
}

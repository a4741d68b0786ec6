/*
 * Installs a service pack archive over an existing installation rooted at the file-system root,
 * driven by main with the archive path as its single argument. On Windows it queries the listed
 * services through wmic and stops the running ones. Once it confirms they stopped, it deletes the
 * old web apps, extracts the archive, expands ROOT.war, patches the service .conf files for Log4j
 * 2 and fetches external jars, then restarts whatever it stopped. On other systems it does the
 * same delete and extract steps without any service control and patches the start scripts instead,
 * while the argument stopBG sends a shutdown command to the local server. All steps report through
 * one shared FileWriter opened by configureLogging, so that call must come before any appendLog,
 * and most methods catch and log their own failures so later steps still run.
 */
package com.norsalor.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This utility is to help upgrade the Software
 * 
 */

public class SoftwareUpgrader {

	/**
	 * Each constant selects one wmic service method in wmiServiceCall: START maps to startService,
	 * STOP to stopService and STATUS to interrogateService.
	 */
	private enum ServiceAction {START, STOP, STATUS};
	/**
	 * Fixed install log location; configureLogging truncates it on every run because the
	 * FileWriter is opened without append.
	 */
	private static String logPath = "/bridgegate/servicepack/install.log";
	/**
	 * Shared by every wmiServiceCall, which points it at the current wmic process output and
	 * closes it after each attempt.
	 */
	private static BufferedReader stdInput = null;
	private static BufferedReader stdError = null;
	/**
	 * Attempt budget used both by the delete retry loops and by the retry loop in wmiServiceCall.
	 */
	private static int loopMax = 4;
	/**
	 * Pause between retries in milliseconds, so 30 seconds; with loopMax 4, one failing delete
	 * path can hold the run for about two minutes.
	 */
	private static int sysWaitTime  = 30000;
	/**
	 * Opened once by configureLogging and used by both appendLog overloads; until then it is null,
	 * so a write throws, and appendLog catches that and prints it.
	 */
	static FileWriter log = null;
	
 	public static void main(String[] args) {
		try {
		    // With no argument, usage is printed and the JVM exits with status -1 before the log
		    // file is touched.
		    if (args.length < 1) {
		        printUsage();
		        System.exit(-1);
		    }
		    
		    // Logging must be set up before either branch, since every later step writes through
		    // appendLog.
		    configureLogging();
	 		// Get the operating system name.
			String os_name = System.getProperty("os.name");

		    // The OS name picks the upgrade path; any name containing windows, in any letter case,
		    // takes the wmic route.
		    if (os_name.toLowerCase().contains("windows")) {
		    	// Service captions as wmic matches them in its where clause; each must also pass
		    	// the name filter in issueWmiServiceCall or it is skipped.
		    	String[] processes = {"BridgeGate FTP Server",
		    						  "BridgeGate AS2 Server",
		    						  "BridgeGate SFTP Server (SSH)",
		    						  "BridgeGate"
		    						  } ;
		        UpgradeWinVersionWithWMI(args[0], processes);
		    } 
		    else {
		    	// check if stopBG was requested, if so call the Tomcat shutdown method
			    if ("stopBG".equalsIgnoreCase(args[0])) {
			    	stopBridgeGateTomcat();
			    }
			    else {
			    	String[] processes = {"bridgegate"} ;
			    	UpgradeUnxVersion(args[0], processes);
			    }
		    }
		} 
		catch (Exception e) {
			// Anything not caught lower down ends here and is only printed to stderr, not written
			// to the install log.
			e.printStackTrace();
		} 
	} // end of main

	 static void configureLogging(){
		try{
			// If the log directory is missing, the error is only printed and log stays null, so
			// later appendLog calls print exceptions instead of writing.
			log=new FileWriter(logPath);
		}
		 catch (Exception e) {
		        e.printStackTrace();
		    }
	}
 	static void printUsage() {
		try {
	        System.out.println("--Help ");
	        System.out.println("\r\nUsage: ");
	        System.out.println("java SoftwareUpgrader {sware_upgrade_build_path} ");
	        System.out.println("\r\nWhere: " );
	        System.out.println("2. sware_upgrade_build_path = ex: /bridgegate/servicepack/build.zip" );
  
		    
		}
		 catch (Exception e) {
		        e.printStackTrace();
		    }
 	}
 	/**
 	 * Runs the Windows upgrade in a fixed order: query, stop, confirm stopped, replace files,
 	 * restart. issueWmiServiceCall returns, in input order, only the names whose call gave the
 	 * expected code, so comparing its result with its input by equals tells whether every service
 	 * succeeded.
 	 */
 	static void UpgradeWinVersionWithWMI( String sware_upgrade_build_path, String[] processes) {
 		try {
 			List<String> allProcesses = Arrays.asList(processes); 
		    File servicePackFile = new File(sware_upgrade_build_path);

		    		    
		    // Formats the local time as yyyyMMdd_HHmmss to mark the start of this install in the
		    // log.
		    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
		    appendLog(timeStamp+ " Installing Service Pack " + sware_upgrade_build_path);
		   
		    // The archive is checked for existence and readability before any service is touched,
		    // so a bad path leaves the services running.
		    if (servicePackFile.exists() && servicePackFile.canRead()) {
		    		try {
		    			// STATUS expects code 0 and does not retry; names whose interrogation
		    			// returns anything else are left out, so only services that answer 0 are
		    			// stopped and later restarted.
		    			List<String> currentlyRunningServices = issueWmiServiceCall(allProcesses, ServiceAction.STATUS, "0", false) ;
		    			appendLog("Currently Running Services are: "+currentlyRunningServices.toString());
		    			// Now Lets stop the  currently running BridgeGate Services 
		    	    	List<String> stoppedWindowsServices = issueWmiServiceCall(currentlyRunningServices, ServiceAction.STOP, "0", true);
		    	    	// List.equals compares size, order and elements; failures are dropped
		    	    	// without reordering, so equality means each stop call returned 0.
		    	    	if(currentlyRunningServices.equals(stoppedWindowsServices)) {
		    	    		// A second interrogation now expects ReturnValue 6, which this code
		    	    		// takes as proof that a service has stopped; the file steps run only
		    	    		// if every stopped service reports it.
		    	    		List<String> successfullyStoppedServices = issueWmiServiceCall(currentlyRunningServices, ServiceAction.STATUS, "6", true);
		    	    		if(currentlyRunningServices.equals(successfullyStoppedServices)) {
		    	    			// All services stopped, now proceed with the update
		    	    			removeOldBridgeGate(new File("/"));
		    	    			removeOldBridgeGateReact(new File("/"));
		    	    			// An IOException from extraction jumps to the catch below, so the
		    	    			// remaining file steps and the restart call after them are
		    	    			// skipped.
		    	    			unzipFile(servicePackFile, new File("/"));
		    	    			unzipRootWar(new File("/"));
		    	    			
		    	    			// update bg_*_service.conf files
		    	    			updateServiceConfs(new File("/"));
		    	    			
		    	    			// process external jars
		    	    			processExtLibs(sware_upgrade_build_path, null);
		    	    		}
		    	    		else {
		    	    			appendLog("All services didnot stop. Not installing Service pack. Restarting the Services which were previously running");
		    	    		}
		    	    	}
		    	    	else {
		    	    		appendLog("Error on issuing command to stop services. Not installing Service pack. Restarting the Services which were previously running") ;
		    	    	}
		    	    	// Try and start the BridgeGate windows services that were stopped
		    			issueWmiServiceCall(stoppedWindowsServices, ServiceAction.START, "0", true);
		    	} 
		    	catch (IOException e) {
		    			appendLog("Service pack loading failed: " + e.getMessage());
		    			e.printStackTrace();
		    	}   	    		
		    } 
		    else {
		        appendLog("Could not read the service pack file " + sware_upgrade_build_path);
		    }
 		}
 		catch(Exception e) {
        	e.printStackTrace();
        }
 	}
 	/**
 	 * Writes the exception message, then the full stack trace captured through a StringWriter; a
 	 * failure while writing is printed to stderr and not rethrown.
 	 */
 	static void appendLog(Exception e) {
        try {
        	log.write(e.getMessage());
		    StringWriter sw = new StringWriter();
		    PrintWriter pw = new PrintWriter(sw);
		    e.printStackTrace(pw);
		    log.write(sw.toString()+"\n");
			
		}
        catch(Exception ee) {
        	ee.printStackTrace();
        }  
    }
 	/**
 	 * Appends the text and a newline to the shared log; failures are printed and never propagated,
 	 * so callers can log from catch blocks without extra handling.
 	 */
 	static void appendLog(String str) {
        try {
        	log.write(str+"\n");
		   
			
		}
        catch(Exception e) {
        	e.printStackTrace();
        }  
    }
	/**
	 * Deletes ROOT, ROOT.war, update and update.war under the webapps folder of target, retrying
	 * an entry after a pause when its deletion fails.
	 */
	static void removeOldBridgeGate(File target) {
		try {
		File webappTarget = new File(target, "bridgegate/server/webapps");
		// Declared outside the loop, so the loopMax failure budget is shared by all four entries
		// rather than reset for each one.
		int retryCnt = 0;
		//delete the old configuration
		for (String path : new String[]{"ROOT", "ROOT.war", "update", "update.war"}) {
			boolean flag = true;
			// Each pass walks the whole tree again, so files removed by an earlier failed pass are
			// simply no longer visited.
			while(flag) {
				Path webapp = new File(webappTarget, path).toPath();
				try{
					// walkFileTree on a plain file calls visitFile once, so ROOT.war and
					// update.war are removed by the same visitor as the directories.
					Files.walkFileTree(webapp, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
							throws IOException {
						System.out.println("Deleting file: " + file);
						Files.delete(file);
						return FileVisitResult.CONTINUE;
					}
					
					// A directory is deleted only after its contents; an error raised while
					// listing it is rethrown so the retry logic below sees it.
					@Override
					public FileVisitResult postVisitDirectory(Path dir, IOException exc)
							throws IOException {
						System.out.println("Deleting dir: " + dir);
						if (exc == null) {
							Files.delete(dir);
							return FileVisitResult.CONTINUE;
						} else {
							throw exc;
						}
					}
				});
				flag = false;
			}
			catch(IOException ioe) {
				// A missing entry counts as already removed: clearing the flag ends the while loop
				// without using up a retry.
				if(ioe instanceof NoSuchFileException) {
					flag = false;
					continue;
				}
				// Worked example with loopMax 4: successive failures raise retryCnt to 1, 2, 3 and
				// 4 and log 3, 2, 1 and 0 attempts remaining; at 4 the entry is abandoned after
				// the final 30-second sleep.
				retryCnt++;
				appendLog("A problem was encountered while trying to delete the old webapp [" + path + "]: " + ioe);
				try {
					Thread.sleep(sysWaitTime);
				} 
				catch (InterruptedException e) {
					
					e.printStackTrace();
				}
				appendLog("Retrying delete of [" + path + "]: attempts remaining = " + (loopMax - retryCnt) );
				if(retryCnt >= loopMax) {
					flag = false;
					appendLog("Could not delete the old webapp [" + path + "]: Please contact Customer Support ");
				}
			}
			}
		}
		}
		 catch (Exception ee) {
		        ee.printStackTrace();
		    }
	}
	/**
	 * Same delete-and-retry routine as removeOldBridgeGate, applied to build and src under the
	 * workbench_react folder, again with one retry counter across both entries.
	 */
	static void removeOldBridgeGateReact(File target) {
		try {
			File webappTarget = new File(target, "bridgegate/workbench_react");
		int retryCnt = 0;
		//delete the old configuration
		for (String path : new String[]{"build", "src"}) {
			boolean flag = true;
			while(flag) {
				Path webapp = new File(webappTarget, path).toPath();
				try{
					Files.walkFileTree(webapp, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
							throws IOException {
						System.out.println("Deleting file: " + file);
						Files.delete(file);
						return FileVisitResult.CONTINUE;
					}
					
					@Override
					public FileVisitResult postVisitDirectory(Path dir, IOException exc)
							throws IOException {
						System.out.println("Deleting dir: " + dir);
						if (exc == null) {
							Files.delete(dir);
							return FileVisitResult.CONTINUE;
						} else {
							throw exc;
						}
					}
				});
				flag = false;
			}
			catch(IOException ioe) {
				if(ioe instanceof NoSuchFileException) {
					flag = false;
					continue;
				}
				retryCnt++;
				appendLog("A problem was encountered while trying to delete the old webapp [" + path + "]: " + ioe);
				try {
					Thread.sleep(sysWaitTime);
				} 
				catch (InterruptedException e) {
					
					e.printStackTrace();
				}
				appendLog("Retrying delete of [" + path + "]: attempts remaining = " + (loopMax - retryCnt) );
				if(retryCnt >= loopMax) {
					flag = false;
					appendLog("Could not delete the old webapp [" + path + "]: Please contact Customer Support ");
				}
			}
			}
		}
		}
		 catch (Exception ee) {
		        ee.printStackTrace();
		    }
	}
	
	/**
	 * Finds the install directory and reads the jar archive name and base URL from
	 * conf/external_pin.txt. It downloads that archive into the service pack folder unless it is
	 * already there, then clears ext/lib and extracts the archive into the install directory. With
	 * a target given, the install directory is target/bridgegate; otherwise it is the current
	 * working directory.
	 */
	static void processExtLibs(String sware_upgrade_build_path, File target) {
		try {
			Path path = null;
			if(target != null) {
			   File pathFie = new File(target, "bridgegate"); 
			   path = pathFie.toPath();
			}
			else {
				String currentDir = getCurrentWorkingDirectory();
				File file = new File(currentDir);
				path = file.toPath();
			}
			appendLog("processExtLibs() path="+path);
			
			// read the external jar info from external pin file
			Properties props = new Properties();
			
			// makePathConsistant turns backslashes into forward slashes; a missing pin file throws
			// here, and the outer catch logs it and skips the download.
			try (FileInputStream fis = new FileInputStream(makePathConsistant(path.toString()+"/conf/external_pin.txt"))) {
				props.load(fis);
			}
				
			String extLibName = props.getProperty("externallibs.filename");
			String extUrl = props.getProperty("externallibs.url");
			
			String spVersionStr = sware_upgrade_build_path.substring(sware_upgrade_build_path.indexOf("SP_")+3);
			spVersionStr = spVersionStr.substring(0, spVersionStr.indexOf(".zip"));
			// Everything before the first occurrence of the archive name prefix searched for here
			// is the folder the jar archive is saved to. If that prefix is absent, indexOf gives
			// -1, substring throws, and the outer catch logs the failure.
			String svcPackDirPath = sware_upgrade_build_path.substring(0, sware_upgrade_build_path.indexOf("bridgegateSP_"));
			
			// A slash is added only when the base URL lacks one: base a/b or a/b/ with file x.zip
			// both give a/b/x.zip.
			String urlPath = extUrl + (extUrl != null && !extUrl.endsWith("/") ? "/":"") + extLibName;
			
			// specify the file the external jars will be stored in
			File extLibsJar = new File (svcPackDirPath + "/" + extLibName);
			if (extLibsJar.exists()) {
			}
			
			try {
				
				if (extLibsJar.exists()) {
					 // don't redownload if its already there for some reason
		    		appendLog("Required external jars file already downloaded from " + urlPath + ", using pre-existing copy.");
		    	}
				else {
					appendLog("Attempting to download the external jars file from " + urlPath);
					appendLog("This may take a few minutes. ");
					URL website = new URL(urlPath);
					// Both the connection stream and the file stream close automatically, even
					// when the copy fails partway.
					try (InputStream in = website.openStream()) {
						try ( FileOutputStream fos = new FileOutputStream(svcPackDirPath + "/" + extLibName)) {
							// Streams the download to disk in 1 MiB chunks until read signals end
							// of stream with -1.
							byte[] bytes = new byte[1024 * 1024];
							int byteCount;
							while ((byteCount = in.read(bytes, 0, bytes.length)) > -1) {
								fos.write(bytes, 0, byteCount);
							}
						}
					}
				}
		    }
			catch (Exception ex) {
		    	// Download errors are logged with their stack trace but not rethrown, so the
		    	// finally block still decides what to do from whether the file is present.
		    	StringWriter sw = new StringWriter();
		    	appendLog("Could not download the external jars file from " + urlPath);
			    ex.printStackTrace(new PrintWriter(sw));
	    		appendLog(sw.toString());
			}
			finally {
				// Runs whether the download succeeded, was skipped or failed: a present file is
				// extracted, and otherwise manual steps are written to the log for the operator.
				if (extLibsJar.exists()) {
						appendLog("Successfully found the external jars file: " + extLibsJar.getAbsolutePath() + " size=" + extLibsJar.length());
						
						// removed pre-existing /ext/lib directory
	    				removeOldExtLibs(path.toFile());
	    				
	    				// process external jars
		    			unzipFile(extLibsJar, path.toFile());
				}
				else {
	    			appendLog("Failed to downloaded the external jars file to " + extLibsJar.getAbsolutePath());
	    			appendLog("***************************************************");
	    			appendLog("");
	    			appendLog("   Once installation completes the external jars file must be manually downloaded from:");
	    			appendLog("   " + urlPath);
	    			appendLog("   and copied to");
	    			appendLog("   " + extLibsJar.getAbsolutePath());
	    			appendLog("   Then the external jars zip must be extracted to");
	    			appendLog("   " + path.toFile().getAbsolutePath());
	    			appendLog("");
	    			appendLog("***************************************************");
	    		}
			}
	
		}
		catch (Exception ex) {
	    	StringWriter sw = new StringWriter();
	    	appendLog("Could not download the external jars file for svc pack " + sware_upgrade_build_path);
		    ex.printStackTrace(new PrintWriter(sw));
    		appendLog(sw.toString());
		}
	}

	/**
	 * Deletes the ext/lib folder under target with everything in it, then recreates it empty in
	 * every case. The leading slash in the child name does not make it absolute, because File
	 * joins it to target.
	 */
	static void removeOldExtLibs(File target) {
		File webappTarget = new File(target, "/ext/lib");
		
		//delete the old bridgegate_home/ext/lib configuration
		try {
			if(webappTarget.exists()) {
				appendLog("Attempting to delete old external jars file from "+webappTarget);
				try (Stream<Path> walk = Files.walk(webappTarget.toPath())) {
					// Reverse ordering puts each path after its longer descendants, so files go
					// before the folders holding them; File.delete reports failure by returning
					// false, which is ignored here.
					walk.sorted(Comparator.reverseOrder())
						.map(Path::toFile)
						.peek(System.out::println)
					    .forEach(File::delete);
				}
					
	
			}
			else {
				appendLog("removeOldExtLibs() external jars lib does not exist dir="+webappTarget);
			}
		}
		catch(Exception ex) {
			appendLog("Exception deleting old external jars file "+ex.getMessage());
			ex.printStackTrace();
		}
		finally {
			// create dir to house ext jars
			webappTarget.mkdirs();
		}
		
	}
	 
	/**
	 * Extracts every entry of zipFile under target and refuses any entry that resolves outside it.
	 * Existing log4j2.xml and log4j2.properties files are left untouched, and shipped _orig copies
	 * seed those files where they are missing. Errors are logged and rethrown to the caller.
	 */
	private static void unzipFile(File zipFile, File target) throws IOException {
		appendLog("Attempting to unzipFile() file="+zipFile+" target="+target);
		File newFile;
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			byte[] buffer = new byte[1024 * 1024];
			while ((entry = zip.getNextEntry()) != null) {
				String fileName = entry.getName();
				newFile = new File(target, fileName);
				// The check uses canonical paths, so an entry whose name climbs out of target with
				// .. aborts the whole extraction with an IOException before that entry is written.
				if (!isWithinDirectory(target, newFile)) {
					appendLog("Zip entry is outside of the target directory: " + fileName);
					throw new IOException("Zip entry is outside of the target directory: " + fileName);
				}
				// Only files already on disk are kept; a first install still writes the shipped
				// log4j2 files.
				if(newFile.exists() && ( fileName.endsWith("log4j2.xml") || fileName.endsWith("log4j2.properties")))
				{
					// keep existing file, don't overwrite
					appendLog("Skipping pre-existing log4j2 file: "+newFile.getAbsolutePath());
				}
				else if (entry.isDirectory()) {
					// Directory entries only create folders; existing ones are left as they are.
					if(!newFile.exists()) {
						appendLog("Creating directory: "+newFile.getAbsolutePath());
						newFile.mkdirs();
					}
					
				} else {
					// Parent folders are created here because an archive need not list directory
					// entries before their files.
					new File(newFile.getParent()).mkdirs();
					appendLog("Exploding file: "+newFile.getAbsolutePath());
					try (FileOutputStream fos = new FileOutputStream(newFile)) {
						int len;
						// zip.read returns data of the current entry only and stops at its end, so
						// the single 1 MiB buffer is reused for every entry.
						while ((len = zip.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					} 
					catch (IOException e) {
						appendLog("There was a problem reading the entry " + entry.getName() + ":" + e.getMessage());
						
						throw e;
					}
					finally {
						// restore a log4j2 file from its shipped *_orig copy if none exists yet
						if(newFile.exists() && ( fileName.endsWith("log4j2.xml_orig") || fileName.endsWith("log4j2.properties_orig"))) {
							File tempFile = null;
							try {
								if(fileName.contains("log4j2.xml_orig")) {
									tempFile = new File (newFile.getParentFile().getAbsolutePath(), "log4j2.xml");
								}
								else if(fileName.contains("log4j2.properties_orig")) {
									tempFile = new File (newFile.getParentFile().getAbsolutePath(), "log4j2.properties");
								}
								if(tempFile != null && !tempFile.exists()) {
									copyFile(newFile, tempFile );
									appendLog("copying : " + newFile + " to: " + tempFile);
								}
							}
							catch(Exception e) {
						    	StringWriter sw = new StringWriter();
						    	appendLog("Could not copy " + newFile + " to: " + tempFile+ " - error: " + e.getMessage());
						    	e.printStackTrace(new PrintWriter(sw));
						    	appendLog(sw.toString());
						    }
						}
					}
				}
			}
		} 
		catch (FileNotFoundException e) {
			appendLog("Could not find the file " + zipFile.getAbsolutePath());
			throw e;
		} 
		catch (IOException e) {
			appendLog("There was a problem reading the file " + zipFile.getAbsolutePath() + ":" + e.getMessage());
			appendLog(e);
			throw e;
		} 
		finally {
			try {
				// mark the extracted external jars version in ext/lib
				if(zipFile != null && zipFile.getName().toLowerCase().contains("external")) {
					File jarsVerFile = new File (makePathConsistant(target.getAbsolutePath()+"/ext/lib"), zipFile.getName()+".txt");
					if (!jarsVerFile.exists()) {
						jarsVerFile.createNewFile();
					}	
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links. The separator is appended
	 * before the prefix test so /a/bc is not taken as inside /a/b, while /a/b itself counts as
	 * inside.
	 */
	private static boolean isWithinDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		if (path.equals(base)) {
			return true;
		}
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return path.startsWith(base);
	}

	/**
	 * Expands webapps/ROOT.war into webapps/ROOT with the same extractor; errors are logged, not
	 * thrown, so the caller goes on with its next step.
	 */
	private static void unzipRootWar(File target) {
		try {
			File webappTarget = new File(target, "bridgegate/server/webapps");
			File rootDir = new File(webappTarget, "ROOT");
			rootDir.mkdirs();
			unzipFile(new File(webappTarget, "ROOT.war"), rootDir);
			
		} 
		catch (Exception e) {
			appendLog(e);
		}
	}

	/**
	 * Runs wmiServiceCall for each accepted name and returns, in input order, the names whose
	 * result equals successCode. A name is logged and dropped unless, in upper case, it starts
	 * with the accepted prefix or equals MYSQL; an empty input gives an empty list.
	 */
	static List<String> issueWmiServiceCall(List<String> desired_processes, ServiceAction serviceAction, String successCode, boolean retryOnFailure) {
		List<String> processStatus = new ArrayList< String >();
		try {
		    
		    for(String process : desired_processes)
		    {
		    if (!process.toUpperCase().startsWith("BRIDGEGATE") && !process.toUpperCase().equals("MYSQL"))
		    {
		        appendLog("invalid process option was provided, must be a valid bridgegate process, option: "+process) ;
		    	continue;
		    }
		    
		    //Value being returned as -1, implies that wmi didnot get a value or the process is down/service issue
		    String retVal = wmiServiceCall(process, serviceAction, retryOnFailure, successCode) ;
		    if(!retVal.equals(successCode)) {
		    	appendLog("Problem with " + serviceAction.toString().toLowerCase() + " " + process + " wmi ReturnCode=" + retVal) ;
		    }
		    else {
		    	processStatus.add(process);
		    }
		    }// end of for each process
		}
        catch(Exception e) {
        	e.printStackTrace();
        }
		return processStatus;
    }
	
    
	
	/**
	 * Runs wmic.exe, feeds it one service command on standard input, and scans the merged output
	 * for the first line containing ReturnValue =. The text after that line's last equals sign,
	 * trimmed and without semicolons, is the result, so ReturnValue = 0; gives 0. It returns
	 * expectedValue on a match, the other code on a mismatch, or -1 when no such line appears.
	 */
	static String wmiServiceCall(String process, ServiceAction serviceAction, boolean retryOnFailure, String expectedValue) {
		//Value being returned as -1, implies that wmi didnot get a value or the process is down/service issue
		String retVal = "-1";
		try {
			String command = "";
			int loopCnt = 0;
			if (serviceAction.equals(ServiceAction.START)) {
				command = "startService";
			}
			if (serviceAction.equals(ServiceAction.STOP)) {
				command = "stopService";
			}
			if (serviceAction.equals(ServiceAction.STATUS)) {
				command = "interrogateService";
			}
			appendLog("Attempting to  " + command + " for process " + process);
			// wmic is started with no arguments and reads its command from stdin, so the service
			// caption and method travel in the line written below.
			List<String> commandList = new ArrayList<String>();
			commandList.add("wmic.exe");
			try {
				boolean flag = true;
				while (flag) {
					++loopCnt;
					ProcessBuilder pb = new ProcessBuilder(commandList);
					// Merging stderr into stdout lets one reader drain all output, so the child
					// cannot block on a full error pipe.
					pb.redirectErrorStream(true);
					
					Process proc = pb.start();
					OutputStreamWriter oStream = new OutputStreamWriter(proc.getOutputStream());
					oStream.write("service where caption='"+process+"' call " + command + " /nointeractive");
			        oStream.flush();
			        //and close the stream
			        oStream.close();
					proc.getOutputStream().close();
					InputStreamReader isr = null;
					StringBuilder sb = new StringBuilder("");
					
					try {
						isr = new InputStreamReader(proc.getInputStream());
						stdInput = new BufferedReader(isr);
						String line = null;
						while ((line = stdInput.readLine()) != null) {
				    		// Every output line is kept so the raw output can be logged when no
				    		// ReturnValue line turns up.
				    		sb.append(line).append("\n");
				    		// Only the first ReturnValue line counts; the break stops reading
				    		// further output before waitFor.
				    		if (line.contains("ReturnValue =")) {
					    		int beginIndex = line.lastIndexOf("=") + 1 ;
					    		String result = line.substring(beginIndex).trim().replaceAll(";", "");
					    		if (result.equals(expectedValue)) {
					    			retVal = expectedValue;
					    			flag = false;
					    			appendLog("Successful " +command + " for process '"+process+"' With expected Return Value "+expectedValue) ;
					    		}
					    		else {
					    				retVal = result; 
					    				appendLog("Failed on " +command + " for process '"+process+"' wmi Call returncode="+retVal+" expectedValue was " +expectedValue) ;
					    			}
				    			break;
				    		}
						}
					
						try {
							// A nonzero exit status is only logged; the outcome rests on the
							// parsed ReturnValue alone.
							int z = proc.waitFor();
				    		if(z > 0) {
				    			appendLog("Non zero value " + z + " for process=" + process +"command = " + command);
				    		}
						} 
						catch (InterruptedException e) {
				    	}
					}
					finally {
						// Readers are closed after each attempt because a fresh process and reader
						// are created on the next pass.
						if (stdInput != null) {
							stdInput.close();
						}

						if (isr != null) {
							isr.close();
						}

						if (proc.getInputStream() != null) {
							proc.getInputStream().close();
						}
					}
					
					// retVal is still -1 only when no ReturnValue line has been seen, so the raw
					// wmic output is logged to help diagnose it.
					if(retVal.equals("-1")) {
						appendLog("Results from command=> " + command + " for process '"+process+"' Wmi-Call: ");
						appendLog(sb.toString());
						appendLog("***") ;
					}
					// We need to sleep between command calls
			    	if(loopMax <=  loopCnt || !retryOnFailure || retVal.equals("-1")) {
			    		flag = false;
			    	}
			    	if(flag) {
			    		try {
			    			Thread.sleep(sysWaitTime);
						} 
			    		catch (InterruptedException e) {
							e.printStackTrace();
						}
			    		appendLog("Reattempting " + command + " for process '"+process+"' Attempts left="+ (loopMax-loopCnt-1));
			    	}
				}
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
	    catch(Exception e) {
	    	e.printStackTrace();
	    }
		return retVal;
	}
	
    /**
     * Runs the non-Windows upgrade, which has no service control. Old web apps are deleted, a note
     * is appended to the server log, and the pack is extracted to the root. External jars are then
     * fetched into target/bridgegate, ROOT.war is expanded, and finally the start scripts are
     * patched for Log4j 2.
     */
    protected static void UpgradeUnxVersion( String sware_upgrade_build_path,  String[] desired_processes) {
		try {
		    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
		    appendLog(timeStamp+ " Installing Service Pack " + sware_upgrade_build_path);
		    
		    File servicePackFile = new File(sware_upgrade_build_path);
		    if (servicePackFile.exists() && servicePackFile.canRead()) {
		    	try {
		    		// All install paths below are resolved against the file-system root.
		    		File target = new File ("/");
		    		removeOldBridgeGate(target);
		    		removeOldBridgeGateReact(target);
	  
		    		createLogMessageInServerLog( sware_upgrade_build_path );
		    		unzipFile(servicePackFile, target);
		    		// Unlike the Windows path, target is passed here, so the jars go under the
		    		// install folder beneath root rather than the working directory.
		    		processExtLibs(sware_upgrade_build_path, target);
		    		unzipRootWar(target);
		    		
		    		//Now we need to try and apply the config file modifications
		    		updateScripts(target);
		    		
		    	}
		    	catch (Exception e) {
		    		StringWriter sw = new StringWriter();
		    		appendLog("Could not install service pack: " + e.getMessage());
		    		e.printStackTrace(new PrintWriter(sw));
		    		appendLog(sw.toString());
		    	}
		    } 
		    else {
		    	appendLog("Could not read the service pack file " + sware_upgrade_build_path);
		    }
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Appends one marker line to the server log in append mode; any failure, such as a missing log
	 * folder, is ignored.
	 */
	private static void createLogMessageInServerLog(String build) {
		try {
			FileOutputStream fos = new FileOutputStream(
					"/bridgegate/server/log/server.log", true);
			fos.write(new String("*******  Applying Service Pack " + build
					+ "\r\n").getBytes());
			fos.close();
		} catch (Exception e) {
			// Ignore this, since its not that important if it fails
		}
	}



	/**
	 * Sends the shutdown text to Tomcat's shutdown port 8005 on the loopback address and waits
	 * five seconds for the server to stop. It then runs pkill -f to end any remaining matching
	 * processes. Connection or exec failures are logged with their stack trace.
	 */
	static void stopBridgeGateTomcat() {
		try {
			String stopString = new String("SHUTDOWN_BRIDGEGATE\n");
			// Send the shutdown command to Tomcat's shutdown port
			Socket socket = new Socket("127.0.0.1", 8005);
			appendLog("Attempting to shutdown BridgeGate using Tomcat shutdown port ");
			socket.getOutputStream().write(stopString.getBytes());
			socket.getOutputStream().flush();
			
			// wait 5 seconds
			Thread.sleep(5000);
			Runtime rt = Runtime.getRuntime();
			rt.exec("pkill -f bridgegate > /bridgegate/servicepack/pkill.log");

		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			appendLog("Could not shutdown BridgeGate using tomcat SHUTDOWN PORT: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog(sw.toString());
		}
	}
	
	private static String getCurrentWorkingDirectory() {
		// Get current working directory
		String userDirectory = FileSystems.getDefault().getPath("").toAbsolutePath().toString();
		return userDirectory;

	}
	
	/**
	 * Turns separators into forward slashes and collapses doubled slashes, keeping a leading pair
	 * of backslashes as a network-share prefix. Example: C:\x\\y//z becomes C:\x\\y/z, then
	 * C:\x/y/z, then C:/x/y/z.
	 */
	public static String makePathConsistant(String path) {
		String prefix = "";
		if(path.startsWith("\\\\")) {
			prefix = "\\\\";
			path = path.substring(2);
		}
		// One replace pass turns a run of three slashes into two, so the loop repeats until no
		// doubled slash remains.
		while(path.contains("//")) {
			path = path.replace("//", "/");
		}
		while(path.contains("\\\\")) {
			path = path.replace("\\\\", "/");
		}
		while(path.contains("\\")) {
			path = path.replace("\\", "/");
		}
		return prefix + path;
	}
	
	/**
	 * Uses the path as its own install location, so the drive letter is taken from the same path.
	 */
	private static void chmod777(File dir) {
		chmod777(dir, dir);
	}
	
	/**
	 * Builds a command for the chmod tool under utils on the drive of installDir, taken as the
	 * text before its first colon, and starts it without waiting. A path without a colon makes
	 * substring throw, which the outer catch logs; nothing runs when dstDir does not exist.
	 */
	private static void chmod777(File installDir, File dstDir) {
		try {
			if(dstDir != null && dstDir.exists() && installDir != null) {
				String installToDrive = installDir.getAbsolutePath().substring(0,installDir.getAbsolutePath().indexOf(':'));
				String processString = installToDrive+ ":\\bridgegate\\utils\\chmod.exe -R 777 "+ dstDir.getAbsolutePath();
				try {
					System.out.println("Executing "+ processString );
					Runtime r = Runtime.getRuntime();
					r.exec(processString);
				}
				catch (Exception e) {
					StringWriter sw = new StringWriter();
					appendLog("\r\n error Executing " + processString +"\r\n"+e.getMessage());
					e.printStackTrace(new PrintWriter(sw));
					appendLog(sw.toString());
				}
			}
		}
		catch (Exception e) {
			StringWriter sw = new StringWriter();
			appendLog("\r\n error chmod777 installDir=" + installDir + " dstDir="+dstDir +"\r\n"+e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog(sw.toString());
		}
	}
	
	/**
	 * Copies srcFile to dstFile, first with Files.copy keeping attributes, then by streaming the
	 * bytes if the destination is missing or empty afterwards. A null argument or a missing source
	 * is logged instead of copied.
	 */
	private static void copyFile(File  srcFile, File dstFile) {
		try{
			// We need to give file permission before copy 
			if(srcFile!= null && srcFile.exists() && dstFile!= null) {
				// Permissions change only when dstFile already exists, since chmod777 checks that
				// before running.
				chmod777(dstFile);
				copyFileNIO2(srcFile.getAbsolutePath(), dstFile.getAbsolutePath());
				// recheck the file
				if(!dstFile.exists() || dstFile.length() == 0 ) {
						copyFile(srcFile.getAbsolutePath(), dstFile.getAbsolutePath());
					}
			
			}
			else {
				appendLog(
						"\r\n error copying from " + 
								(srcFile != null ? srcFile.getAbsolutePath():"null") + 
								" to " +
								(dstFile != null ? dstFile.getAbsolutePath():"null") +
								"\r\n");
			}
		}
		catch (Exception e) {
			StringWriter sw = new StringWriter();
			appendLog("\r\n error copying from " + 
					(srcFile != null ? srcFile.getAbsolutePath():"null") + 
					" to " +
					(dstFile != null ? dstFile.getAbsolutePath():"null") +
					"\r\n" +
					e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog(sw.toString());
		}
	}
	/**
	 * Opens both files and streams one into the other; FileOutputStream truncates any existing
	 * destination, and both streams close even on error.
	 */
	private static void copyFile(String fromFileName, String toFileName) throws Exception {
		try (FileInputStream io = new FileInputStream(fromFileName)) {
    		try (FileOutputStream fo = new FileOutputStream(toFileName)) {
    			copyFile(io, fo);
    		}
		}
	}
	
	/**
	 * Copies with a 1 KiB buffer until read returns -1; neither stream is closed here, so the
	 * caller owns them.
	 */
	public static void copyFile(InputStream is, OutputStream os) throws Exception {
        byte[] bytes = new byte[1024];
        int byteCount;
        while ( (byteCount = is.read(bytes, 0, bytes.length)) > -1 ) {
        	os.write(bytes, 0, byteCount);
        }
    }
	/**
	 * Files.copy without REPLACE_EXISTING fails when the destination exists; that and any other
	 * error is logged, and the caller's size check then decides whether to stream-copy.
	 */
	private static void copyFileNIO2(String fromFileName, String toFileName) {
		try{
			Path copyTo = Paths.get(toFileName);
			Path copyFrom = Paths.get(fromFileName);
			Files.copy(copyFrom, copyTo, StandardCopyOption.COPY_ATTRIBUTES);
		}
		catch(Exception e) {
			StringWriter sw = new StringWriter();
			appendLog("\r\n error copying from " + fromFileName + " to " + toFileName + "\r\n"+e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog(sw.toString());
		}
	}
	
	/**
	 * Patches the four service .conf files in turn; each patcher catches its own errors, so one
	 * unreadable file does not stop the rest.
	 */
	private static void updateServiceConfs(File target) {
		try {
			appendLog("updateServiceConfs() called. target="+target.getAbsolutePath());
			
			appendLog("calling updateAs2ServiceConf().");
			updateAs2ServiceConf(target);
			appendLog("calling updateBG2ServiceConf().");
			updateBGServiceConf(target);
			appendLog("calling updateFtpServiceConf().");
			updateFtpServiceConf(target);
			appendLog("calling updateSshServiceConf().");
			updateSshServiceConf(target);
		}
		catch(Exception e)
		{
			StringWriter sw = new StringWriter();
			appendLog("Could not update Service Confs - error: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog(sw.toString());
		}
		return;
	}

	/**
	 * Backs up the AS2 service conf, then rewrites it so every line containing
	 * -Dlog4j.configuration is commented out. Lines that already start with # are kept as they
	 * are, so running it twice changes nothing more.
	 */
	private static void updateAs2ServiceConf(File target) {
		try{
			
			File file = new File (target, "bridgegate/bin/bg_as2_service.conf");
			appendLog("updateAs2ServiceConf() called. file=" + file.getAbsolutePath());
			
			try{
				// The backup is made only when none exists yet, so the first copy taken survives
				// later runs.
				File backupFile = new File(target, "bridgegate/bin/bg_as2_service.conf.lg-bkup");
				if(backupFile != null && !backupFile.exists()) {
					copyFile(file, backupFile);
					
				}
			}
			catch(Exception e)
			{
				StringWriter sw = new StringWriter();
				appendLog("Could not backup Service Conf file="+file+" - error: " + e.getMessage());
				e.printStackTrace(new PrintWriter(sw));
				appendLog(sw.toString());
			}
			StringBuilder str = new StringBuilder();
	        // The whole file is read into memory first because the FileWriter below truncates it
	        // when opened.
	        try(BufferedReader bin = new BufferedReader(new FileReader (file))){
	            String s;
	            while ((s = bin.readLine()) != null) {
	                if (s.contains("-Dlog4j.configuration")) {
	                    // comment out the Log4j 1.x setting
	                    if(!s.startsWith("#")) {
	                        str.append("#");
	                    }	                	
	                    str.append(s).append("\n");
	                }
	                else {
	                   // Lines are rejoined with \n, so any \r\n endings become \n and a final
	                   // newline is always written.
	                   str.append(s).append("\n");
	                }
	            }
	        }
	        
	        // Reached only after the whole file was read; a read error jumps to the catch and
	        // leaves the file untouched.
	        try(BufferedWriter bos = new BufferedWriter(new FileWriter(file))){
	            String s = str.toString();
	            bos.write(s);
	            bos.flush();
	            
	        }
	        
	        
		}
		catch(Exception e)
		{
			StringWriter sw = new StringWriter();
			appendLog("Error updating "+ "bg_as2_service.conf" + " configuration file - error: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog(sw.toString());
		}
	    return;
	}
	
	/**
	 * Does the same backup and Log4j 1.x comment-out as the AS2 patcher, plus one inserted
	 * wrapper.java.additional line naming conf/log4j2.xml. The insert goes just before the first
	 * asterisk marker line that follows any wrapper.java.additional line. It is skipped when a
	 * -Dlog4j2.configurationFile= line was seen earlier.
	 */
	private static void updateBGServiceConf(File target) {
		try{
			
			File file = new File (target, "bridgegate/bin/bg_service.conf");
			appendLog("updateAs2ServiceConf() called. file=" + file.getAbsolutePath());
			
			try{
				File backupFile = new File(target, "bridgegate/bin/bg_service.conf.lg-bkup");
				if(backupFile != null && !backupFile.exists()) {
					copyFile(file, backupFile);
					
				}
			}
			catch(Exception e)
			{
				StringWriter sw = new StringWriter();
				appendLog("Could not backup Service Conf file="+file+" - error: " + e.getMessage());
				e.printStackTrace(new PrintWriter(sw));
				appendLog(sw.toString());
			}
			StringBuilder str = new StringBuilder();
			boolean alreadyUpdated = false;
			boolean foundFirstwrapperJavaAdditional = false;
	        try(BufferedReader bin = new BufferedReader(new FileReader (file))){
	            String s;
	            // count starts at 1 and is raised before each line is handled, so while line n is
	            // processed it holds n + 1.
	            int count = 1;
	            while ((s = bin.readLine()) != null) {
	            	count++;
	                if (s.contains("wrapper.java.additional")) {
	                	foundFirstwrapperJavaAdditional = true;
	                }
	                if (s.contains("-Dlog4j.configuration=")) {
	                    // comment out the Log4j 1.x setting
	                    if(!s.startsWith("#")) {
	                        str.append("#");
	                    }	                	
	                    str.append(s).append("\n");
	                }
	                else if(s.contains("-Dlog4j2.configurationFile=")) {
	                	// this must have already been updated
	                	alreadyUpdated = true;
	                	str.append(s).append("\n");
	                 }
	                else if(!alreadyUpdated && foundFirstwrapperJavaAdditional && s.contains("#****************************")) 
	                {
	                	// line_count#= current line_count + the number of new lines we are adding
	                	String log4j2Str = "wrapper.java.additional." +(count + 5) +"=-Dlog4j2.configurationFile=file:${bridgegate_home}/conf/log4j2.xml";
	                	
	                	str.append(log4j2Str).append("\n");
		                str.append("\n");
	                	str.append(s).append("\n");
	                	// The new line sits before the marker, so a rerun meets it first, sets
	                	// alreadyUpdated and inserts nothing.
	                	alreadyUpdated = true;
	                }
	                else {
	                   str.append(s).append("\n");
	                }
	            }
	        }
	        
	        try(BufferedWriter bos = new BufferedWriter(new FileWriter(file))){
	            String s = str.toString();
	            bos.write(s);
	            bos.flush();
	        }
	        
		}
		catch(Exception e)
		{
			StringWriter sw = new StringWriter();
			appendLog("Error updating "+ "bg_as2_service.conf" + " configuration file - error: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog(sw.toString());
		}
	    return;
	}
	
	/**
	 * Does the same as the AS2 patcher plus an inserted wrapper.java.additional line for
	 * FTPServer/log4j2.properties, placed before a line containing wrapper.java.app.mainclass.
	 * alreadyUpdated is set only by an existing -Dlog4j2.configurationFile= line. So each
	 * mainclass line met before such a line gets an insertion.
	 */
	private static void updateFtpServiceConf(File target) {
		try{
			
			File file = new File (target, "bridgegate/bin/bg_ftp_service.conf");
			appendLog("updateFtpServiceConf() called. file=" + file.getAbsolutePath());
			
			try{
				File backupFile = new File(target, "bridgegate/bin/bg_ftp_service.conf.lg-bkup");
				if(backupFile != null && !backupFile.exists()) {
					copyFile(file, backupFile);
					
				}
			}
			catch(Exception e)
			{
				StringWriter sw = new StringWriter();
				appendLog("Could not backup Service Conf file="+file+" - error: " + e.getMessage());
				e.printStackTrace(new PrintWriter(sw));
				appendLog(sw.toString());
			}
			StringBuilder str = new StringBuilder();
			boolean alreadyUpdated = false;
	        try(BufferedReader bin = new BufferedReader(new FileReader (file))){
	            String s;
	            int count = 1;
	            while ((s = bin.readLine()) != null) {
	            	count++;
	                if (s.contains("-Dlog4j.configuration=")) {
	                    // comment out the Log4j 1.x setting
	                    if(!s.startsWith("#")) {
	                        str.append("#");
	                    }	                	
	                    str.append(s).append("\n");
	                }
	                else if(s.contains("-Dlog4j2.configurationFile=")) {
	                	// this must have already been updated
	                	alreadyUpdated = true;
	                	str.append(s).append("\n");
	                 }
	                else if(!alreadyUpdated && s.contains("wrapper.java.app.mainclass")) 
	                {
	                	// line_count#= current line_count + the number of new lines we are adding
	                	String log4j2Str = "wrapper.java.additional." +(count + 5) +"=-Dlog4j2.configurationFile=file:${bridgegate_home}/FTPServer/log4j2.properties";
	                	
	                	// On a rerun the inserted line comes before the mainclass line, so it sets
	                	// alreadyUpdated and prevents a second insertion.
	                	str.append(log4j2Str).append("\n");
		                str.append("\n");
	                	str.append(s).append("\n");
	                }
	                else {
	                   str.append(s).append("\n");
	                }
	            }
	        }
	        
	        try(BufferedWriter bos = new BufferedWriter(new FileWriter(file))){
	            String s = str.toString();
	            bos.write(s);
	            bos.flush();
	        } 
	        
		}
		catch(Exception e)
		{
			StringWriter sw = new StringWriter();
			appendLog("Error updating "+ "bg_ftp_service.conf" + " configuration file - error: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog(sw.toString());
		}
	    return;
	}

	/**
	 * Same logic as the FTP patcher, applied to bg_ssh_service.conf, with the inserted line
	 * pointing at FTPServer/SFTPServer/log4j2.properties.
	 */
	private static void updateSshServiceConf(File target) {
		try{
			
			File file = new File (target, "bridgegate/bin/bg_ssh_service.conf");
			appendLog("updateSshServiceConf() called. file=" + file.getAbsolutePath());
			
			try{
				File backupFile = new File(target, "bridgegate/bin/bg_ssh_service.conf.lg-bkup");
				if(backupFile != null && !backupFile.exists()) {
					copyFile(file, backupFile);
					
				}
			}
			catch(Exception e)
			{
				StringWriter sw = new StringWriter();
				appendLog("Could not backup Service Conf file="+file+" - error: " + e.getMessage());
				e.printStackTrace(new PrintWriter(sw));
				appendLog(sw.toString());
			}
			StringBuilder str = new StringBuilder();
			boolean alreadyUpdated = false;

	        try(BufferedReader bin = new BufferedReader(new FileReader (file))){
	            String s;
	            int count = 1;
	            while ((s = bin.readLine()) != null) {
	            	count++;
	                if (s.contains("-Dlog4j.configuration=")) {
	                    // comment out the Log4j 1.x setting
	                    if(!s.startsWith("#")) {
	                        str.append("#");
	                    }	                	
	                    str.append(s).append("\n");
	                }
	                else if(s.contains("-Dlog4j2.configurationFile=")) {
	                	// this must have already been updated
	                	alreadyUpdated = true;
	                	str.append(s).append("\n");
	                 }
	                else if(!alreadyUpdated && s.contains("wrapper.java.app.mainclass")) 
	                {
	                	// line_count#= current line_count + the number of new lines we are adding
	                	String log4j2Str = "wrapper.java.additional." +(count + 5) +"=-Dlog4j2.configurationFile=file:${bridgegate_home}/FTPServer/SFTPServer/log4j2.properties";
	                	
	                	str.append(log4j2Str).append("\n");
		                str.append("\n");
	                	str.append(s).append("\n");
	                }
	                else {
	                   str.append(s).append("\n");
	                }
	            }
	        }
	        
	        try(BufferedWriter bos = new BufferedWriter(new FileWriter(file))){
	            String s = str.toString();
	            bos.write(s);
	            bos.flush();
	        } 
		}
		catch(Exception e)
		{
			StringWriter sw = new StringWriter();
			appendLog("Error updating "+ "bg_ssh_service.conf" + " configuration file - error: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog(sw.toString());
		}
	    return;
	}

	/**
	 * Patches the three Unix start scripts in turn; each patcher catches its own errors, so one
	 * failure does not stop the others.
	 */
	private static void updateScripts(File target) {
		try {
			appendLog("updateScripts() called. target="+target.getAbsolutePath());
			
			appendLog("calling updateRunbridgegate().");
			updateRunbridgegate(target);
			appendLog("calling updateRunftpserver().");
			updateRunftpserver(target);
			appendLog("calling updateRunsshserver().");
			updateRunsshserver(target);
		}
		catch(Exception e)
		{
			StringWriter sw = new StringWriter();
			appendLog("Could not update Scripts - error: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog(sw.toString());
		}
		return;
	} 

	/**
	 * Backs up runbridgegate once and comments out Log4j 1.x options. It then adds a JAVA_OPTS
	 * line with the Log4j 2 config just before the first line containing CATALINA_OPTS=$JAVA_OPTS.
	 * A -Dlog4j2.configurationFile= line met earlier in the file suppresses the insertion.
	 */
	private static void updateRunbridgegate(File target) {
		try{
			
			File file = new File (target, "bridgegate/bin/runbridgegate");
			appendLog("updateRunbridgegate() called. file=" + file.getAbsolutePath());
			
			try{
				File backupFile = new File(target, "bridgegate/bin/runbridgegate.lg-bkup");
				if(backupFile != null && !backupFile.exists()) {
					copyFile(file, backupFile);
					
				}
			}
			catch(Exception e)
			{
				StringWriter sw = new StringWriter();
				appendLog("Could not backup Service Conf file="+file+" - error: " + e.getMessage());
				e.printStackTrace(new PrintWriter(sw));
				appendLog(sw.toString());
			}
			StringBuilder str = new StringBuilder();
			boolean alreadyUpdated = false;
	        try(BufferedReader bin = new BufferedReader(new FileReader (file))){
	            String s;
	            while ((s = bin.readLine()) != null) {
	                if (s.contains("-Dlog4j.configuration=")) {
	                    // comment out the Log4j 1.x setting
	                    if(!s.startsWith("#")) {
	                        str.append("#");
	                    }	                	
	                    str.append(s).append("\n");
	                }
	                else if(s.contains("-Dlog4j2.configurationFile=")) {
	                	// this must have already been updated
	                	alreadyUpdated = true;
	                	str.append(s).append("\n");
	                 }
	                else if(!alreadyUpdated && s.contains("CATALINA_OPTS=$JAVA_OPTS")) 
	                {
	                	// ${JAVA_OPTS} keeps any value set earlier in the script, and the
	                	// assignment must come before the CATALINA_OPTS line so that line picks up
	                	// the new option.
	                	String log4j2Str = "JAVA_OPTS=\"${JAVA_OPTS} -Dlog4j2.configurationFile=file:${BRIDGEGATE_HOME}/conf/log4j2.xml\"";
	                	str.append(log4j2Str).append("\n");
		                str.append("\n");
	                	str.append(s).append("\n");
	                	alreadyUpdated = true;
	                }
	                else {
	                   str.append(s).append("\n");
	                }
	            }
	        }
	        
	        try(BufferedWriter bos = new BufferedWriter(new FileWriter(file))){
	            String s = str.toString();
	            bos.write(s);
	            bos.flush();
	        }
	        
		}
		catch(Exception e)
		{
			StringWriter sw = new StringWriter();
			appendLog("Error updating "+ "runbridgegateserver" + " script file - error: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog(sw.toString());
		}
	    return;
	}

	/**
	 * Backs up runftpserver once and comments out Log4j 1.x options. Before each line containing
	 * JAVA_HOME/bin/java, until a -Dlog4j2.configurationFile= line has been seen, it adds a
	 * JAVA_OPTS assignment naming FTPServer/log4j2.properties. If that java line does not already
	 * use JAVA_OPTS, $JAVA_OPTS is spliced into it.
	 */
	private static void updateRunftpserver(File target) {
		try{
			
			File file = new File (target, "bridgegate/bin/runftpserver");
			appendLog("updateRunftpserver() called. file=" + file.getAbsolutePath());
			
			try{
				File backupFile = new File(target, "bridgegate/bin/runftpserver.lg-bkup");
				if(backupFile != null && !backupFile.exists()) {
					copyFile(file, backupFile);
					
				}
			}
			catch(Exception e)
			{
				StringWriter sw = new StringWriter();
				appendLog("Could not backup Service Conf file="+file+" - error: " + e.getMessage());
				e.printStackTrace(new PrintWriter(sw));
				appendLog(sw.toString());
			}
			StringBuilder str = new StringBuilder();

			boolean alreadyUpdated = false;
			
	        try(BufferedReader bin = new BufferedReader(new FileReader (file))){
	            String s;
	            while ((s = bin.readLine()) != null) {
	                if (s.contains("-Dlog4j.configuration=")) {
	                    // comment out the Log4j 1.x setting
	                    if(!s.startsWith("#")) {
	                        str.append("#");
	                    }	                	
	                    str.append(s).append("\n");
	                }
	                else if(s.contains("-Dlog4j2.configurationFile=")) {
	                	// this must have already been updated
	                	alreadyUpdated = true;
	                	str.append(s).append("\n");
	                 }
	                else if(!alreadyUpdated && s.contains("JAVA_HOME/bin/java" )) 
	                {
	                	// Unlike the runbridgegate patch, this assignment replaces any earlier
	                	// JAVA_OPTS value rather than extending it.
	                	String log4j2Str = "JAVA_OPTS=\"-Dlog4j2.configurationFile=file:${BRIDGEGATE_HOME}/FTPServer/log4j2.properties\"";
		                str.append(log4j2Str).append("\n");
		                str.append("\n");
		                
		                // add a JAVA_OPTS if it doesnot already exists
		                if(!s.contains("JAVA_OPTS")) {
		                	StringBuilder sb  = new StringBuilder(s);
		                    // The variable goes just before the first property option searched for
		                    // here, or else right after $JAVA14ARG, which is 10 characters long;
		                    // in java $JAVA14ARG -cp x the index of $JAVA14ARG plus 10 points at
		                    // the space before -cp.
		                    int insertIndex = s.indexOf("-DBRIDGEGATE");
		                    if(insertIndex == -1) {
		                    	insertIndex = s.indexOf("$JAVA14ARG");
		                    	if(insertIndex > -1) {
		                    		insertIndex += 10;
		                    	}
		                    }
		                    
		                    // When neither anchor is found the index stays -1 and insert throws
		                    // StringIndexOutOfBoundsException; the catch logs it, and since
		                    // writing comes after reading, the script is left unchanged.
		                    sb.insert(insertIndex, " $JAVA_OPTS ");
		                	// add JAVA_OPTS to java call
		                	str.append(sb.toString()).append("\n");
		                }
		                else {
		                	str.append(s).append("\n");
		                }
	                }
	                else {
	                   str.append(s).append("\n");
	                }
	            }
	        }
	        
	        try(BufferedWriter bos = new BufferedWriter(new FileWriter(file))){
	            String s = str.toString();
	            bos.write(s);
	            bos.flush();
	        } 
		}
		catch(Exception e)
		{
			StringWriter sw = new StringWriter();
			appendLog("Error updating "+ " runftpserver script file - error: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog(sw.toString());
		}
	    return;
	}

	/**
	 * Same logic as the runftpserver patcher, except that the trigger text is $JAVA_HOME/bin/java
	 * with the dollar sign and the inserted JAVA_OPTS points at
	 * FTPServer/SFTPServer/log4j2.properties.
	 */
	private static void updateRunsshserver(File target) {
		try{
			
			File file = new File (target, "bridgegate/bin/runsshserver");
			appendLog("updateRunsshserver() called. file=" + file.getAbsolutePath());
			
			try{
				File backupFile = new File(target, "bridgegate/bin/runsshserver.lg-bkup");
				if(backupFile != null && !backupFile.exists()) {
					copyFile(file, backupFile);
					
				}
			}
			catch(Exception e)
			{
				StringWriter sw = new StringWriter();
				appendLog("Could not backup runsshserver file="+file+" - error: " + e.getMessage());
				e.printStackTrace(new PrintWriter(sw));
				appendLog(sw.toString());
			}
			StringBuilder str = new StringBuilder();
			boolean alreadyUpdated = false;
	        try(BufferedReader bin = new BufferedReader(new FileReader (file))){
	            String s;
	            while ((s = bin.readLine()) != null) {
	                if (s.contains("-Dlog4j.configuration=")) {
	                    // comment out the Log4j 1.x setting
	                    if(!s.startsWith("#")) {
	                        str.append("#");
	                    }	                	
	                    str.append(s).append("\n");
	                }
	                else if(s.contains("-Dlog4j2.configurationFile=")) {
	                	// this must have already been updated
	                	alreadyUpdated = true;
	                	str.append(s).append("\n");
	                 }
	                else if(!alreadyUpdated && s.contains("$JAVA_HOME/bin/java" )) 
	                {
	                	String log4j2Str = "JAVA_OPTS=\"-Dlog4j2.configurationFile=file:${BRIDGEGATE_HOME}/FTPServer/SFTPServer/log4j2.properties\"";
		                str.append(log4j2Str).append("\n");
		                str.append("\n");
		                
		                // add a JAVA_OPTS if it doesnot already exists
		                if(!s.contains("JAVA_OPTS")) {
		                	StringBuilder sb  = new StringBuilder(s);
		                    
		                    int insertIndex = s.indexOf("-DBRIDGEGATE");
		                    if(insertIndex == -1) {
		                    	insertIndex = s.indexOf("$JAVA14ARG");
		                    	if(insertIndex > -1) {
		                    		insertIndex += 10;
		                    	}
		                    }
		                    // A -1 index from a line with neither anchor throws here, and the file
		                    // is then not rewritten.
		                    sb.insert(insertIndex, " $JAVA_OPTS ");
		                	// add JAVA_OPTS to java call
		                	str.append(sb.toString()).append("\n");
		                }
		                else {
		                	str.append(s).append("\n");
		                }
	                }
	                else {
	                   str.append(s).append("\n");
	                }
	            }
	        }
	        
	        try(BufferedWriter bos = new BufferedWriter(new FileWriter(file))){
	            String s = str.toString();
	            bos.write(s);
	            bos.flush();
	        } 
		}
		catch(Exception e)
		{
			StringWriter sw = new StringWriter();
			appendLog("Error updating "+ "runsshserver" + " script file - error: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog(sw.toString());
		}
	    return;
		} 
		
}

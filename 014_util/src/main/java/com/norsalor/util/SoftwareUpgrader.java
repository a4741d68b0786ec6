/*
 * Installs a service pack from a zip file. It deletes the old webapp and frontend folders,
 * extracts the pack over the filesystem root, installs an external library bundle named in a
 * properties file, and patches startup scripts or service configuration files so they point at
 * log4j2 settings. main picks the platform path from the os.name property: on Windows it asks WMI
 * which listed services are running, stops them, confirms they stopped, installs, then restarts
 * those same services; elsewhere it installs directly, or with the argument stopBG only shuts the
 * server down. Most steps write timestamped lines through the shared static log writer, which
 * configureLogging must open first, and most steps catch and log their own errors so that later
 * steps still run.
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
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs a BridgeGate service pack.
 * takes build file path as argument
 */

public class SoftwareUpgrader {

	/**
	 * Timestamp prefix for log lines: four-digit year, month and day, an underscore, then 24-hour
	 * hours, minutes and seconds, all zero-padded with no other separators.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
	/**
	 * Log file opened by configureLogging; FileWriter with just a path truncates it, so each run
	 * starts a fresh log.
	 */
	private static String logPath = "/bridgegate/servicepack/install.log";
	/**
	 * Holds the reader for the most recent wmic call's output; wmiServiceCall replaces it and
	 * closes it on each attempt, so it carries no state between calls.
	 */
	private static BufferedReader stdInput = null;
	private static BufferedReader stdError = null;

	/**
	 * Upper bound on attempts: wmiServiceCall runs its command at most this many times per
	 * service, and the webapp deletion loops give up once their failure count reaches it.
	 */
	private static int loopMax = 4;
	/**
	 * Pause between retries in milliseconds, 30 seconds; with loopMax 4, a service that keeps
	 * answering with the wrong code costs three pauses, about 90 seconds, before it gives up.
	 */
	private static int sysWaitTime = 30000;

	/**
	 * The three WMI operations wmiServiceCall can issue; each maps to one service method name in
	 * the text it sends to wmic.
	 */
	private enum ServiceAction {
		START,
		STOP,
		STATUS
	}

	/**
	 * Shared log writer, null until configureLogging succeeds; while it is null every appendLog
	 * call throws internally, prints the stack trace and writes nothing.
	 */
	static FileWriter log = null;

	/**
	 * args[0] is the service pack zip path, or on non-Windows systems the word stopBG.
	 */
	public static void main(String[] args) {
		try
		{
			// System.exit ends the JVM without running the finally block below, so a missing
			// argument only prints usage, with no log file created and no completion message.
			if (args.length < 1)
			{
				printUsage();
				System.exit(-1);
			}


			
			// Logging must be set up before any platform step, because all of them write through
			// the static log field.
			configureLogging();

			String	os_name	= System.getProperty("os.name");

			// Any os.name containing windows, ignoring case, takes the WMI path; there the stopBG
			// argument is treated as a file path like any other.
			if (os_name.toLowerCase().contains("windows")) {
				// Service names passed to WMI; issueWmiServiceCall accepts only names that start
				// with BRIDGEGATE ignoring case, or equal MYSQL, and each entry here starts with
				// BridgeGate.
				String[] processes = new String[] {"BridgeGate FTP Server", "BridgeGate AS2 Server",  "BridgeGate SFTP Server (SSH)",  "BridgeGate" };
				UpgradeWinVersionWithWMI(args[0], processes);
			}
			else {
				// Allow Tomcat to be stopped instead of installing.
				if ("stopBG".equalsIgnoreCase(args[0])) {
					// Shutdown only; nothing is installed in this run.
					stopBridgeGateTomcat();
				}
				else {
					String[] processes = new String[] { "bridgegate" };
					UpgradeUnxVersion(args[0], processes);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			// Runs after either platform path and after any exception from them, then closes the
			// log so buffered text reaches the file.
			System.out.println("SoftwareUpgrader completed.");

			appendLog("SoftwareUpgrader completed.");

			if (log != null) {
				try {
					log.close();
				} catch (IOException e) {}
			}

		}
	}

	/**
	 * Opens the log before writing the start line; if opening fails, log stays null and both
	 * appendLog calls here print stack traces instead of writing.
	 */
	static void configureLogging() {
		try
		{
			//initialize logging
			log = new FileWriter(logPath);
			appendLog("SoftwareUpgrader Started.");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			appendLog("Completed configureLogging()");
		}

	}

	/**
	 * Prints usage to standard output only, not to the log, since main calls it before logging is
	 * configured.
	 */
	static void printUsage()
	{
		try
		{
			System.out.println("--Help ");
			System.out.println("\r\nUsage: ");
			System.out.println("java SoftwareUpgrader {sware_upgrade_build_path} ");
			System.out.println("\r\nWhere: ");
			System.out.println("2. sware_upgrade_build_path = ex: /bridgegate/servicepack/build.zip");

		}
		catch (Exception e)
		{
			//ignored
			e.printStackTrace();
		}
	}

	/**
	 * Only services found running are stopped and later restarted. The install goes ahead only
	 * when every running service accepted the stop call and then reports code 6 on interrogation.
	 * Comparing lists with equals works because issueWmiServiceCall keeps input order and drops
	 * failed names, so any failure yields a shorter list.
	 */
	static void UpgradeWinVersionWithWMI(String sware_upgrade_build_path, String[] processes) {
		try
		{
			List<String> allProcesses = Arrays.asList(processes);
			File servicePackFile = new File(sware_upgrade_build_path);
			appendLog(" UpgradeWinVersionWithWMI() Installing Service Pack " + sware_upgrade_build_path);
			// Checked before anything is stopped, so an unreadable pack path leaves the services
			// untouched.
			if (servicePackFile.exists() && servicePackFile.canRead()) {
				try {

					//find out [and record in log] which Services are running at time of install - stop those, and only those
					List<String> currentlyRunningServices = issueWmiServiceCall(allProcesses,
							ServiceAction.STATUS,"0", false);
					// The status call above treats code 0 as running and does not retry, since a
					// single answer decides it.
					appendLog("Currently Running Services are: " + currentlyRunningServices.toString());

					// Stops only the services found running, retrying each up to loopMax times on
					// a wrong return code.
					List<String> stoppedWindowsServices = issueWmiServiceCall(currentlyRunningServices,
							ServiceAction.STOP,"0", true);

					// The lists match only when every running service accepted the stop call.
					if(currentlyRunningServices.equals(stoppedWindowsServices)) {
						//confirm successful stop
						List<String> successfullyStoppedServices = issueWmiServiceCall(currentlyRunningServices,
								ServiceAction.STATUS,"6", true);

						// Interrogation returning 6 for each service is taken as confirmation that
						// it has stopped; retries give slow services up to loopMax attempts.
						if(currentlyRunningServices.equals(successfullyStoppedServices)) {

							//install - remove old webapps, unzip and update the service confs
							removeOldBridgeGate(new File("/"));
							// Old folders go before extraction so files absent from the new pack
							// do not linger; both remove paths under bridgegate relative to the
							// root.
							removeOldBridgeGateReact(new File("/"));

							// Entry paths in the pack are taken relative to the root, so they land
							// at their install locations.
							unzipFile(servicePackFile, new File("/"));
							// Must follow the pack extraction: it expands the ROOT.war that the
							// pack just placed in webapps into the ROOT folder that was deleted
							// earlier.
							unzipRootWar(new File("/"));
							// Patches the four service wrapper configurations after extraction, so
							// that they reference log4j2 settings.
							updateServiceConfs(new File("/"));
							// With a null target, processExtLibs takes the current working
							// directory as the install folder, so on this path the installer must
							// be started from inside that folder.
							processExtLibs(sware_upgrade_build_path, null);

						} else {
							appendLog("All services didnot stop. Not installing Service pack. Restarting the Services which were previously running");
						}
					} else {
						appendLog("Error on issuing command to stop services. Not installing Service pack. Restarting the Services which were previously running");
					}

					//restart the services that were stopped for this install
					issueWmiServiceCall(stoppedWindowsServices, ServiceAction.START, "0", true);
				} catch (IOException e) {
					appendLog("Service pack loading failed: " + e.getMessage());
					e.printStackTrace();
				}


			} else {
				appendLog("Could not read the service pack file " + sware_upgrade_build_path);
			}
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Writes the exception message and then its full stack trace, each with a timestamp; the
	 * message line ends without a newline, so the second timestamp follows it on the same line.
	 */
	static void appendLog(Exception e)
	{

		try
		{

			log.write(FORMATTER.format(LocalDateTime.now()) + " " + e.getMessage());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.flush();
			log.write(FORMATTER.format(LocalDateTime.now()) + " " + sw.toString() + "\n");

		}
		catch (Exception ee)
		{
			ee.printStackTrace(); 
		}

	}

	
	/**
	 * Writes a raw line without a timestamp; like the other writers, it swallows write errors.
	 */
	static void appendLog2(String message)
	{

		try
		{

			log.write(message + "\n");

		}
		catch (Exception e)
		{

			e.printStackTrace(); 
		}

	}
	
	/**
	 * One timestamped line per call. FileWriter buffers its output, so lines may reach disk only
	 * when main closes the writer in its finally block.
	 */
	static void appendLog(String message)
	{

		try
		{

			log.write(FORMATTER.format(LocalDateTime.now()) + " " + message + "\n");

		}
		catch (Exception e)
		{

			e.printStackTrace(); 
		}

	}

	
	/**
	 * Deletes the ROOT folder, ROOT.war, the update folder and update.war under
	 * bridgegate/server/webapps beneath target. Each entry is walked depth first: files are
	 * deleted as they are visited, and each directory after its contents. An entry that does not
	 * exist counts as done. On any other IOException it logs, waits sysWaitTime and tries the same
	 * entry again. The failure count is declared outside the loop and is shared by all four
	 * entries.
	 */
	static void removeOldBridgeGate(File target) {
		File webappTarget = new File(target, "bridgegate/server/webapps");
		try {
			//remove the old BridgeGate ROOT war file, /update, and /ROOT
			String[] files_to_delete = new String[] { "ROOT", "ROOT.war", "update", "update.war" };

			int retryCnt = 0;
			
			for (String path : files_to_delete)
			{

				boolean flag = true;

				// The loop ends when an entry is fully deleted, is found absent, or the shared
				// failure count reaches loopMax; giving up is logged but not thrown, so the
				// install continues.
				while (flag) {

					Path webapp = new File(webappTarget, path).toPath();

					try {
						// walkFileTree also accepts a plain file such as ROOT.war, in which case
						// only visitFile runs and deletes it.
						Files.walkFileTree(webapp, new SimpleFileVisitor<Path>() {
							@Override
							public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
								System.out.println("Deleting file: " + file);
								Files.delete(file);
								return FileVisitResult.CONTINUE;
							}

							@Override
							public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
								System.out.println("Deleting dir: " + dir);
								// A non-null exc means listing this directory failed part way;
								// rethrowing it ends the walk and sends the entry into the retry
								// branch below.
								if (exc == null) {
									Files.delete(dir);
									return FileVisitResult.CONTINUE;
								}
								else {
									throw exc;
								}
							}
						});

						//no problems, get next file
						flag = false;
					} catch (IOException ioe) {

						// walkFileTree raises NoSuchFileException when the start path is absent,
						// which here means there is nothing to delete; continue re-tests the loop
						// condition, which is now false.
						if (ioe instanceof NoSuchFileException) {
							flag = false;  //nothing to delete
							continue;
						}


						// Example: with loopMax 4, four failures in a row on ROOT log attempts
						// remaining 3, 2, 1 and 0, sleep 30 seconds each time, then give up, about
						// two minutes in all.
						retryCnt++;
						appendLog("A problem was encountered while trying to delete the old webapp [" + path + "]: " + ioe);

						try {
							Thread.sleep(sysWaitTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						appendLog("Retrying delete of [" + path + "]: attempts remaining = " + (loopMax-retryCnt));

						if(retryCnt >= loopMax) {
							flag = false;
							appendLog("Could not delete the old webapp [" + path + "]: Please contact Customer Support ");
						}

					}

				}

			}

		}
		catch(Exception ee) {
			ee.printStackTrace(); 

		} finally {
			// Prints to the console only; the log does not record this completion.
			System.out.println("Completed call to removeOldBridgeGate() path=" + webappTarget);
		}

	}

	/**
	 * Same delete-and-retry routine as removeOldBridgeGate, applied to the build and src folders
	 * under bridgegate/workbench_react; it too shares one failure count across both entries.
	 */
	static void removeOldBridgeGateReact(File target) {
		File webappTarget = new File(target, "bridgegate/workbench_react");
		try {
			//remove the old BridgeGate workbench_react/build file, /src
			String[] files_to_delete = new String[] { "build", "src" };

			int retryCnt = 0;
			
			for(String path: files_to_delete) {
				
				boolean flag = true;
				
				while(flag) {
			
					Path webapp = new File(webappTarget, path).toPath();
					
					try {
						
						Files.walkFileTree(webapp, new SimpleFileVisitor<Path>() {
							@Override
							public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
								System.out.println("Deleting file: " + file);
								Files.delete(file);
								return FileVisitResult.CONTINUE;
							}

							@Override
							public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
								System.out.println("Deleting dir: " + dir);
								if (exc == null) {
									Files.delete(dir);
									return FileVisitResult.CONTINUE;
								}
								else {
									throw exc;
								}
							}
						});
						
						//no problems, get next file
						flag = false;
					} catch (IOException ioe) {
						
						if(ioe instanceof NoSuchFileException) {
							flag = false;  //nothing to delete
							continue;
						}
						
						retryCnt++;
						appendLog("A problem was encountered while trying to delete the old webapp [" + path + "]: " + ioe);
						
						try {
							Thread.sleep(sysWaitTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						appendLog("Retrying delete of [" + path + "]: attempts remaining = " + (loopMax-retryCnt));
						
						if(retryCnt >= loopMax) {
							flag = false;
							appendLog("Could not delete the old webapp [" + path + "]: Please contact Customer Support ");
						}
						
					}
					
				}
				
			}
		}
		catch(Exception ee) {
			ee.printStackTrace(); 
		} finally {
			System.out.println("Completed call to removeOldBridgeGate() path=" + webappTarget);
		}
	}
	
	
	
	/**
	 * Installs the external library bundle. It reads the bundle's file name and base URL from
	 * conf/external_pin.txt under the install folder, looks for the zip beside the service pack,
	 * downloads it there if absent, then clears ext/lib and unzips the bundle into the install
	 * folder. A null target means the current working directory is the install folder; otherwise
	 * target/bridgegate is.
	 */
	static void processExtLibs(String sware_upgrade_build_path, File target) {
		Path path = null;
		try {
			if(target != null) {
				File pathFie = new File(target, "bridgegate");
				path = pathFie.toPath();
			} else {
				String currentDir = getCurrentWorkingDirectory();
				File file = new File(currentDir);  //this needs to point to the bridgegate install dir
				path = file.toPath();
			}

			appendLog("processExtLibs() path=" + path);
			
			{
		        Properties props = new Properties();
		        // makePathConsistant turns a joined path such as C:\bridgegate plus
		        // /conf/external_pin.txt into C:/bridgegate/conf/external_pin.txt. If the
		        // properties file is missing, the throw goes to the outer catch and nothing is
		        // downloaded or installed.
		        try(FileInputStream fis = new FileInputStream(makePathConsistant(path.toString()+ "/conf/external_pin.txt"))) {
		            props.load(fis);
		        }
		        // get the property values
		        String extLibName = props.getProperty("externallibs.filename");
		        String extUrl = props.getProperty("externallibs.url");

		        // Example: for /bridgegate/servicepack/bridgegateSP_abc.zip the version text is
		        // abc and the pack folder below is /bridgegate/servicepack/. The path must contain
		        // bridgegateSP_ with .zip after it; otherwise substring throws and the outer catch
		        // logs the failure.
		        String spVersionStr = sware_upgrade_build_path.substring(sware_upgrade_build_path.indexOf("SP_")+3);
		        spVersionStr = spVersionStr.substring(0,spVersionStr.indexOf(".zip"));
		        		
		        String svcPackDirPath = sware_upgrade_build_path.substring(0,sware_upgrade_build_path.indexOf("bridgegateSP_"));
		        
		        // Adds a slash only when the base lacks one: base a/b and name c.zip give
		        // a/b/c.zip, and base a/b/ gives the same.
		        String urlPath = extUrl + (((extUrl != null) && !extUrl.endsWith("/"))? "/" : "") + extLibName; 
		        // The bundle lives beside the service pack, so a copy placed there by hand is used
		        // without any download.
		        File extLibsJar = new File(svcPackDirPath + "/" + extLibName);
		        
		        if(extLibsJar.exists()) {
		        }
		        
				try {
					// direct download
					if(extLibsJar.exists()) {
						appendLog("Required external jars file already downloaded from " + urlPath + ", using pre-existing copy.");
					} else {
						appendLog("Attempting to download the external jars file from " + urlPath);
						appendLog("This may take a few minutes. ");
						URL website = new URL(urlPath);
						try (InputStream in = website.openStream();
								FileOutputStream fos = new FileOutputStream((svcPackDirPath + "/" + extLibName));) {		 
							// Copies in 1 MiB chunks; read returns -1 only at end of stream, which
							// ends the loop.
							byte[] bytes = new byte[1024*1024];
							int byteCount;	 
							while ((byteCount = in.read(bytes, 0, 1024*1024)) > -1) {
				                fos.write(bytes, 0, byteCount);
				            }
						}
					}
					
				} catch (Exception ex) {
					StringWriter sw = new StringWriter();
					appendLog("Could not download the external jars file from " + urlPath);
					ex.printStackTrace(new PrintWriter(sw));
					appendLog( sw.toString() );
				} finally {
					
					// Runs whether or not the download succeeded and decides only on whether the
					// file now exists. An IOException from the unzip here propagates to the outer
					// catch.
					if(extLibsJar.exists()) {
						appendLog("Successfully found the external jars file: " + extLibsJar.getAbsolutePath() + " size=" + extLibsJar.length());
						
						//remove old file
						removeOldExtLibs(path.toFile());
						//install it
						unzipFile(extLibsJar, path.toFile());
					} else {
						// When the bundle is absent, the install continues, and these lines give
						// the operator the manual steps with the URL and both folder paths.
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
		}
		catch(Exception ex) {
			StringWriter sw = new StringWriter();
			appendLog("Could not download the external jars file for svc pack " + sware_upgrade_build_path);
			ex.printStackTrace(new PrintWriter(sw));
			appendLog( sw.toString() );
		} finally {
			appendLog("Completed call to processExtLibs() path=" + path);
			System.out.println("Completed call to processExtLibs() path=" + path);
		}
		
		
	}
	
	/**
	 * Deletes target/ext/lib and everything in it, then re-creates the folder empty. The reverse
	 * ordering of the walk puts each path after its children, so files and subfolders are removed
	 * before the folders that hold them; File.delete reports failure only by returning false,
	 * which is ignored. The finally block re-creates the folder even when deletion threw, ready
	 * for the unzip that follows in processExtLibs.
	 */
	static void removeOldExtLibs(File target) {
		
		//remove the old External Jars lib dir
		File webappTarget = new File(target, "/ext/lib");
		
		try {
			if(webappTarget.exists()) {
				appendLog("Attempting to delete old external jars file from " + webappTarget);
				try (Stream<Path> walk = Files.walk(webappTarget.toPath()))
				{
					walk.sorted(Comparator.reverseOrder())
					.map(Path::toFile)
					.peek(System.out::println)
					.forEach(File::delete);
				}
			} else {
				appendLog("removeOldExtLibs() external jars lib does not exist dir=" + webappTarget);
			}
		}
		catch(Exception ex) {
			appendLog("Exception deleting old external jars file " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			//re-create dir for deploy
			webappTarget.mkdirs();
			appendLog("Completed call to removeOldExtLibs() dir=" + webappTarget);
			System.out.println("Completed delete of old external jars file from " + webappTarget);
		}
		
		
	}
	
	
	/**
	 * Extracts every entry of zipFile under target and refuses any entry that resolves outside it.
	 * An existing log4j2.xml or log4j2.properties is kept. An entry ending in _orig for either
	 * name is written and, if the plain-named file is absent beside it, copied to that name, so
	 * new installs get a default while upgraded ones keep their local edits. Read and write errors
	 * are logged and rethrown.
	 */
	private static void unzipFile(File zipFile, File target) throws IOException {

		appendLog("Attempting to unzipFile() file=" + zipFile  + " target=" + target );
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			byte[] buffer = new byte[1024*1024];

			while ((entry = zip.getNextEntry()) != null) {
				
				String fileName = entry.getName();
				File newFile = new File(target, fileName);
				// Must run before anything is written: an entry like ../x under target /bridgegate
				// normalizes to /x and stops the whole extraction with an IOException.
				ensureInsideTarget(target, newFile, fileName);

				//do not overwrite any pre-existing log4j2 file
				boolean isExistingLog4jFile = newFile.exists() 
						&& (fileName.endsWith("log4j2.xml") || fileName.endsWith("log4j2.properties"));
				
				// Matches by suffix, so a log4j2.xml in any folder counts, but only if it already
				// exists on disk.
				if(isExistingLog4jFile) {
					appendLog("Skipping pre-existing log4j2 file: " + newFile.getAbsolutePath());
					//existing file, skip it
					continue;
				} else if (entry.isDirectory()) {

					if (!newFile.exists()) {
						appendLog("Creating directory: " + newFile.getAbsolutePath());
						// mkdirs also creates missing parents; its result is not checked, so a
						// later write into the folder is what reports a failure.
						newFile.mkdirs();
					}
				} else {
					
					// A file entry can arrive before any entry for its folder, so the parent is
					// created before writing.
					new File(newFile.getParent()).mkdirs();

					appendLog("Exploding file: " + newFile.getAbsolutePath());
					// Explode the file
					try (FileOutputStream fos = new FileOutputStream(newFile)) {
						int len;
						// read returns -1 at the end of the current entry, not of the whole zip,
						// so this copies exactly one entry and getNextEntry then moves on.
						while ((len = zip.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					} catch (IOException e) {
						appendLog("There was a problem reading the entry " + entry.getName() + ":" + e.getMessage());
						// Adds an operator hint when the error text mentions a permission problem;
						// the exception is still rethrown and ends the extraction.
						if (e.getMessage() != null && e.getMessage().contains("Permission denied")) {
							appendLog("NOTE: run  chown command to correct permissions issue.");
						}
						throw(e);
					} finally {
						// Runs even if writing failed, but acts only when the _orig file exists.
						// Example: entry conf/log4j2.xml_orig writes that file and, if
						// conf/log4j2.xml is absent, copies it there.
						if (newFile.exists() && (fileName.endsWith("log4j2.xml_orig") || fileName.endsWith("log4j2.properties_orig"))) {
							File tempFile = null;
							try {
								if (fileName.contains("log4j2.xml_orig")) {
									tempFile = new File(newFile.getParentFile().getAbsolutePath(), "log4j2.xml");
								} else if (fileName.contains("log4j2.properties_orig")) {
									tempFile = new File(newFile.getParentFile().getAbsolutePath(), "log4j2.properties");
								}
								// An existing plain file is never overwritten, which keeps
								// site-specific logging settings across upgrades.
								if (tempFile != null && !tempFile.exists()) {
									copyFile(newFile, tempFile);
									appendLog("copying : "+ newFile + " to: "+tempFile);
								}
							} catch (Exception e) {
								StringWriter sw = new StringWriter();
								appendLog("Could not copy " + newFile + " to: " + tempFile + " - error: " + e.getMessage());
								e.printStackTrace(new PrintWriter(sw));
								appendLog( sw.toString() );
							} 
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			appendLog("Could not find the file " + zipFile.getAbsolutePath());
			throw(e);
		} catch (IOException e) {
			appendLog("There was a problem reading the file " + zipFile.getAbsolutePath() + ":" + e.getMessage());
			appendLog(e);
			throw(e);
		} finally {
			try {
				// Because this sits in finally, a zip whose name contains external leaves an empty
				// file named after the zip plus .txt in target/ext/lib even when extraction
				// failed; it is created only if not already there.
				if(zipFile != null && zipFile.getName().toLowerCase().contains("external")) {
					//marker file named after the installed external jars zip

					File jarsVerFile = new File(makePathConsistant(target.getAbsolutePath() + "/ext/lib"), zipFile.getName() + ".txt");
					if(!jarsVerFile.exists()) {
						jarsVerFile.createNewFile();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			appendLog("Completed call to unzipFile() file=" + zipFile  + " target=" + target );
		}
	}

	/**
	 * Compares absolute normalized paths, so .. segments are resolved before the prefix test.
	 * Path.startsWith compares whole name elements, so /bridgegate2 does not count as inside
	 * /bridgegate.
	 */
	private static void ensureInsideTarget(File target, File file, String entryName) throws IOException {
		Path base = target.toPath().toAbsolutePath().normalize();
		Path resolved = file.toPath().toAbsolutePath().normalize();
		if (!resolved.startsWith(base)) {
			throw new IOException("Zip entry resolves outside of the target directory: " + entryName);
		}
	}

	/**
	 * A war is a zip, so unzipFile expands webapps/ROOT.war into webapps/ROOT, including the
	 * outside-target check; a missing war is logged through the exception overload rather than
	 * rethrown.
	 */
	private static void unzipRootWar(File target) {

		try {
			File webappTarget = new File(target, "bridgegate/server/webapps");
			File rootDir = new File(webappTarget, "ROOT");
			rootDir.mkdirs();
			File rootWar = new File(webappTarget, "ROOT.war");
			unzipFile(rootWar, rootDir);
		} catch (Exception e) {
			appendLog(e);
		} finally {
			appendLog("Completed call to unzipRootWar() target=" + target );
		}

	}

	/**
	 * Runs one WMI action per accepted name and returns, in input order, the names whose return
	 * code equalled successCode; callers compare this list with the input to see whether every
	 * call succeeded. Names that neither start with BRIDGEGATE, ignoring case, nor equal MYSQL are
	 * logged and left out. retryOnFailure is passed through to wmiServiceCall.
	 */
	static List<String> issueWmiServiceCall(List<String> desired_processes, ServiceAction serviceAction, String successCode, boolean retryOnFailure) {
		List<String> processStatus = new ArrayList<>();
		try
		{
			for (String process : desired_processes)
			{
				//needs to be a bridgegate service or MySQL
				if (process.toUpperCase().startsWith("BRIDGEGATE") || process.toUpperCase().equals("MYSQL"))
				{
					
					String retVal = wmiServiceCall(process, serviceAction, retryOnFailure, successCode);
					if (!retVal.equals(successCode))
					{
						 appendLog("Problem with " + serviceAction.toString().toLowerCase() + " " + process + " wmi ReturnCode=" + retVal);
					} else {
						//retVal.equals(successCode) success
						processStatus.add(process);
					}
						
				}
				else
				{
					
					appendLog("invalid process option was provided, must be a valid bridgegate process, option: " + 
							process);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return processStatus;
	}

	/**
	 * Starts wmic.exe with no arguments, types the service query into its standard input, then
	 * scans the merged output for a ReturnValue line. The result is expectedValue on success, the
	 * code found otherwise, or -1 when no code was ever read. A wrong code is retried after
	 * sysWaitTime, up to loopMax runs in all, and only when retryOnFailure is true; a run with no
	 * ReturnValue line is never retried.
	 */
	static String wmiServiceCall(String process, ServiceAction serviceAction, boolean retryOnFailure, String expectedValue) {

		String retVal = "-1";
		try
		{

			String command = "";
			int loopCnt = 0;

			if (serviceAction.equals(ServiceAction.START))
				command = "startService";
			if (serviceAction.equals(ServiceAction.STOP))
				command = "stopService";
			if (serviceAction.equals(ServiceAction.STATUS))
				command = "interrogateService";

			appendLog("Attempting to  " + command  +  " for process " + process); 

			List<String> commandList = new ArrayList<>();  //create arraylist for the process args
			commandList.add("wmic.exe");


			try
			{
				boolean flag = true;
				while (flag)
				{
					loopCnt++;
					ProcessBuilder pb = new ProcessBuilder(commandList); // build process
					// Merging stderr into stdout lets one reader drain all of the output.
					pb.redirectErrorStream(true);

					Process proc = pb.start();

					OutputStreamWriter oStream = new OutputStreamWriter(proc.getOutputStream());
					// Example: for STOP and BridgeGate FTP Server the text is service where
					// caption='BridgeGate FTP Server' call stopService /nointeractive. Closing the
					// stream ends the input, so wmic runs the command and exits.
					oStream.write("service where caption='" + process + "' call " + command + " /nointeractive");
					oStream.flush();
					oStream.close();

					proc.getOutputStream().close();
					InputStreamReader isr=null;
					//verify
					StringBuilder sb = new StringBuilder("");
					try
					{

						isr=new InputStreamReader(proc.getInputStream());
						stdInput = new BufferedReader(isr);
						String line;

						//look for the line containing  ReturnValue = 0;
						while ((line = stdInput.readLine()) != null) 
						{
							sb.append(line);
							sb.append("\n");
							// Example: the line ReturnValue = 0; yields 0 after taking the text
							// past the last =, trimming it and removing the semicolon.
							if (line.contains("ReturnValue ="))
							{

								int beginIndex = line.lastIndexOf("=") + 1;
								String result = line.substring(beginIndex).trim().replaceAll(";", "");

								if (result.equals(expectedValue))
								{
									retVal = expectedValue;
									flag = false;
									appendLog("Successful " + command  +  " for process '" + process + "' With expected Return Value " + expectedValue); 
								} else {
									//failed Call to wmi
									retVal = result;
									appendLog("Failed on " + command  +  " for process '" + process + "' wmi Call returncode="+ retVal + " expectedValue was " + expectedValue); 
								}

								// Only the first ReturnValue line counts.
								break;
							}
						}
						try
						{
							// A non-zero exit code is only logged; the decision rests on the
							// parsed ReturnValue.
							int z = proc.waitFor();

							if (z > 0)
							{
								appendLog("Non zero value " + z + " for process=" + process + "command = " + command); 
							}
						}
						catch (InterruptedException ee)
						{
							//Ignored
						}

					}
					finally
					{
						if (stdInput != null)
							stdInput.close();
						if (isr != null)
							isr.close();
						if (proc.getInputStream()!=null)
							proc.getInputStream().close();
					}

					// A -1 here means no ReturnValue line has been found, so the full output is
					// logged to help diagnose the call.
					if (retVal.equals("-1"))
					{
						appendLog("Results from command=> " + command  +  " for process '" + process + "' Wmi-Call: ");
						appendLog(sb.toString());
						appendLog("***");
					}

					// Looping continues only when all of these hold: attempts remain, retries are
					// on, and a code was read that did not match. With loopMax 4, runs 1 to 3 may
					// retry and the fourth always stops. A success has already cleared flag, and
					// nothing here sets it back.
					if (!(loopMax > loopCnt && retryOnFailure && !retVal.equals("-1")))
					{
						flag = false;
					}

					if (flag)
					{

						try {
							Thread.sleep(sysWaitTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						appendLog("Reattempting " + command  +  " for process '" + process + "' Attempts left=" + (loopMax-loopCnt-1)); 
					}

				}

			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}


		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


		return retVal;
	}

	
	
	/**
	 * No services are stopped here; main's stopBG argument offers a separate shutdown run. Order
	 * matters: old webapps go before extraction, the external bundle and script patches follow it,
	 * and ROOT.war is expanded last, once the pack has supplied it. Of these steps only unzipFile
	 * throws, so an IOException from extracting the pack skips all later steps and is logged
	 * below.
	 */
	protected static void UpgradeUnxVersion(String sware_upgrade_build_path, String[] desired_processes)
	{

		try
		{
			
			appendLog(" UpgradeUnxVersion() Installing Service Pack " + sware_upgrade_build_path);
			
			File servicePackFile = new File(sware_upgrade_build_path);

			if (servicePackFile.exists() && servicePackFile.canRead()) {
				//code for upgrade
				try
				{
					// Every install path is built under the filesystem root, so the pack's entries
					// and the paths used below resolve beneath /bridgegate.
					File target = new File("/");   //assuming /bridgegate dir

					removeOldBridgeGate(target);
					removeOldBridgeGateReact(target);
					createLogMessageInServerLog(sware_upgrade_build_path);
					unzipFile(servicePackFile,target);
					processExtLibs(sware_upgrade_build_path,target);
					updateScripts(target);
					unzipRootWar(target);
					
				} catch (Exception e) {
					StringWriter sw = new StringWriter();
					appendLog("Could not install service pack: " + e.getMessage());
					e.printStackTrace(new PrintWriter(sw));
					appendLog( sw.toString() );
				}
			} else {
				appendLog("Could not read the service pack file " + sware_upgrade_build_path);
			}
		}
		catch (Exception e)
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			appendLog( sw.toString() );
		} finally {
			appendLog("Completed call to UpgradeUnxVersion() ");
			System.out.println("Completed call to UpgradeUnxVersion() ");
		}

	}

	/**
	 * Appends one line naming the build to server.log, ending in CRLF; any failure, such as an
	 * absent log folder, is ignored without logging.
	 */
	private static void createLogMessageInServerLog(String build)
	{
		try
		{
			FileOutputStream fos = new FileOutputStream("/bridgegate/server/log/server.log", true);
			fos.write(new String("*******  Applying Service Pack " + build + "\r\n").getBytes());
			fos.close();
		} catch (Exception e)
		{
		}

	}

	
	/**
	 * Asks the local Tomcat to stop by sending text to its shutdown port 8005; Tomcat stops when
	 * that text matches its configured shutdown string. It then waits five seconds and executes a
	 * pkill command line. A refused connection lands in the catch, so in that case pkill does not
	 * run.
	 */
	static void stopBridgeGateTomcat() {
		try
		{
			appendLog("Attempting to shutdown BridgeGate using Tomcat shutdown port ");
			String stopString = new String("SHUTDOWN_BRIDGEGATE\n");
			Socket socket = new Socket("127.0.0.1", 8005);
			socket.getOutputStream().write(stopString.getBytes());
			socket.getOutputStream().flush();

			Thread.sleep(5000);

			// force stop of any BridgeGate java procs still running after shutdown
			Runtime rt = Runtime.getRuntime();
			rt.exec("pkill -f bridgegate > /bridgegate/servicepack/pkill.log");

		}
		catch (Exception e)
		{
			StringWriter sw = new StringWriter();
			appendLog("Could not shutdown BridgeGate using tomcat SHUTDOWN PORT: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog( sw.toString() );
		} finally {
			appendLog("Completed call to stopBridgeGateTomcat() ");
			System.out.println("Completed call to stopBridgeGateTomcat() ");
		}

	}

	/**
	 * Resolves the empty path against the default file system, which gives the directory the JVM
	 * was started in.
	 */
	private static String getCurrentWorkingDirectory() {
		
	    String userDirectory = FileSystems.getDefault().getPath("").toAbsolutePath().toString();
	    
		return userDirectory;
	}
	
	/**
	 * Turns backslashes into forward slashes and collapses doubled slashes, keeping only a leading
	 * double backslash. Example: \\host\a//b keeps the prefix, becomes host\a/b, then host/a/b,
	 * giving \\host/a/b. Each step loops because one replace pass can leave a new pair, as with
	 * three slashes becoming two.
	 */
	public static String makePathConsistant(String text)
    {
        String prefix = "";

        if (text.startsWith("\\\\"))
        {
            prefix = "\\\\";
            text = text.substring(2);
        }
        while(text.contains("//"))
        {
            text = text.replace("//", "/");
        }
        while(text.contains("\\\\"))
        {
            text = text.replace("\\\\", "/");
        }

        while(text.contains("\\"))
        {
            text = text.replace("\\", "/");
        }

        return prefix + text;
    }
	

	/**
	 * Uses the same path both as the drive reference and as the chmod target.
	 */
	private static void chmod777(File dir)
    {
    	chmod777(dir,dir);
    }

    private static void chmod777(File installDir,File dstDir)
    {
    	try
        {
    		if (dstDir != null && dstDir.exists() && installDir != null)
            {
    			String installToDrive = installDir.getAbsolutePath().substring(0,installDir.getAbsolutePath().indexOf(':'));
    			
    			
    			String processString = installToDrive + ":\\bridgegate\\utils\\chmod.exe -R 777 " + dstDir.getAbsolutePath();
    			try {
                    System.out.println("Executing " + processString);
                    Runtime r = Runtime.getRuntime();
                     r.exec(processString);
                }catch (Exception e) {
                	StringWriter sw = new StringWriter();
                	appendLog("\r\n error Executing " + processString + "\r\n" + e.getMessage());
        			e.printStackTrace(new PrintWriter(sw));
        			appendLog( sw.toString() );
                }
            }
        }
    	catch (Exception e) {
    		StringWriter sw = new StringWriter();
        	appendLog("\r\n error chmod777 installDir=" + installDir + " dstDir=" + dstDir + "\r\n" + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog( sw.toString() );
        }
    }
	
	//copies srcFile to dstFile, falling back to a stream copy if the result is missing or empty
    private static void copyFile(File srcFile, File dstFile)
    {
        try
        {
            if ( srcFile != null && srcFile.exists() && dstFile != null)
            {
            	
            	// Runs before the copy, so for a destination that does not exist yet chmod777 does
            	// nothing.
            	chmod777(dstFile);
                // The NIO copy also copies file attributes such as the modification time, but
                // throws if dstFile already exists; that error is logged inside copyFileNIO2. The
                // check below then falls back to a stream copy when the result is missing or
                // empty.
                copyFileNIO2(srcFile.getAbsolutePath(), dstFile.getAbsolutePath());
            	
                //double-check the copy
            	if(!dstFile.exists() || dstFile.length() == 0) {
            		copyFile(srcFile.getAbsolutePath(), dstFile.getAbsolutePath());
            	}
            }
            else
            {
            	appendLog("\r\n error copying from " + ((srcFile != null)?srcFile.getAbsolutePath():"null") + " to " + ((dstFile != null)?dstFile.getAbsolutePath():"null") + "\r\n");
            }
        }
        catch (Exception e)
        {
        	StringWriter sw = new StringWriter();
        	appendLog("\r\n error copying from " + ((srcFile != null)?srcFile.getAbsolutePath():"null") + " to " + ((dstFile != null)?dstFile.getAbsolutePath():"null") + "\r\n" + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog( sw.toString() );
        }
        
    }

    /**
     * Opening the output truncates it first; try-with-resources closes both streams even when
     * copying fails.
     */
    private static void copyFile(String fromFileName, String toFileName) throws Exception
    {
    	try(FileInputStream	io = new FileInputStream(fromFileName); FileOutputStream fo = new FileOutputStream(toFileName))
    	{
    		copyFile(io,fo);
    	}
    }
    
    /**
     * Copies the contents of an InputStream to an OutputStream.
     *
     */
    public static void copyFile(InputStream is, OutputStream os) throws Exception
    {
        // Copies until read returns -1; a zero-byte read writes nothing and loops again. Neither
        // stream is closed here, since the caller owns them.
        byte[] bytes = new byte[1024];

        int byteCount;
        while ((byteCount = is.read(bytes, 0, 1024)) > -1)
        {
            os.write(bytes,0,byteCount);
        }
    }

    /**
     * Path-based copy with COPY_ATTRIBUTES and without REPLACE_EXISTING. Errors are logged, not
     * thrown, so callers must check the destination themselves, as copyFile(File, File) does.
     */
    private static void copyFileNIO2(String fromFileName, String toFileName)
    {
    	try {
    		Path copyTo = Paths.get(toFileName);  
    		Path copyFrom = Paths.get(fromFileName);
    		Files.copy(copyFrom, copyTo, StandardCopyOption.COPY_ATTRIBUTES);
    	} 
    	catch(Exception e) {
    		StringWriter sw = new StringWriter();
    		appendLog("\r\n error copying from " + fromFileName + " to " + toFileName + "\r\n" + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog( sw.toString() );
    	}
        
    }
        
    /**
     * Patches the AS2, main, FTP and SSH service configuration files in turn; each catches its own
     * errors, so a missing file skips only that one.
     */
    private static void updateServiceConfs(File target) {
		try {
			appendLog("updateServiceConfs() called. target=" + target.getAbsolutePath());
			
			appendLog("calling updateAs2ServiceConf().");
			updateAs2ServiceConf(target);
			appendLog("calling updateBG2ServiceConf().");
			updateBGServiceConf(target);
			appendLog("calling updateFtpServiceConf().");
			updateFtpServiceConf(target);
			appendLog("calling updateSshServiceConf().");
			updateSshServiceConf(target);
			
		}
		catch (Exception e) {
			
			StringWriter sw = new StringWriter();
			appendLog("Could not update Service Confs - error: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog( sw.toString() );
			
		}
	}
    
    /**
     * Makes a one-time backup beside the file, then comments out each line containing
     * -Dlog4j.configuration by prefixing #; it adds no new setting. The whole file is read into
     * memory and then rewritten with \n line endings. A matching line that already starts with #
     * is copied unchanged, so reruns leave the content as it is.
     */
    private static void updateAs2ServiceConf(File target) {
		
		try {
			File file = new File(target, "bridgegate/bin/bg_as2_service.conf");
			appendLog("updateAs2ServiceConf() called. file=" + file.getAbsolutePath());
			
			try {
				File backupFile = new File(target, "bridgegate/bin/bg_as2_service.conf.lg-bkup");
				// The backup is taken only if none exists, so it holds the file as it was before
				// the first run, and later runs do not overwrite it.
				if(backupFile != null && !backupFile.exists()) {
					copyFile(file, backupFile);
				}
			} catch(Exception e) {
				StringWriter sw = new StringWriter();
				appendLog("Could not backup Service Conf file=" + file + " - error: " + e.getMessage());
				e.printStackTrace(new PrintWriter(sw));
				appendLog( sw.toString() );
			}
			
			StringBuilder str = new StringBuilder();
			// A missing conf file throws here, and the outer catch logs it before any write, so
			// nothing is created.
			try(BufferedReader bin = new BufferedReader(new FileReader(file)))
			{
	            String s;
	            while((s = bin.readLine()) != null)
	            {
	                if(s.contains("-Dlog4j.configuration"))
	                {
	                	if(!s.startsWith("#")) {
	                		str.append("#");
	                	}
	                	str.append(s).append("\n");
	                }
	                else {
	                	str.append(s).append("\n");
	                }
	            }
			}
	            
	            // FileWriter truncates the file on open; the content has already been read in full
	            // above.
	            try(BufferedWriter bos = new BufferedWriter(new FileWriter(file)))
	            {
	                String s1 = str.toString();
	                bos.write(s1);
	                bos.flush();
	            }
	           
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			appendLog("Error updating bg_as2_service.conf configuration file - error: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog( sw.toString() );
		}
		
		
		
	}

    /**
     * Same backup and comment-out treatment as the AS2 file, plus a new wrapper.java.additional
     * line that sets -Dlog4j2.configurationFile to conf/log4j2.xml, unless such a setting appears
     * earlier in the file. The new line goes just before the first line of asterisks that follows
     * any wrapper.java.additional entry.
     */
    private static void updateBGServiceConf(File target) {
		
		try {
			File file = new File(target, "bridgegate/bin/bg_service.conf");
			appendLog("updateAs2ServiceConf() called. file=" + file.getAbsolutePath());
			
			try {
				File backupFile = new File(target, "bridgegate/bin/bg_service.conf.lg-bkup");
				if(backupFile != null && !backupFile.exists()) {
					copyFile(file, backupFile);
				}
			} catch(Exception e) {
				StringWriter sw = new StringWriter();
				appendLog("Could not backup Service Conf file=" + file + " - error: " + e.getMessage());
				e.printStackTrace(new PrintWriter(sw));
				appendLog( sw.toString() );
			}
			
			StringBuilder str = new StringBuilder();
			boolean alreadyUpdated = false;
			boolean foundFirstwrapperJavaAdditional = false;
			
			try(BufferedReader bin = new BufferedReader(new FileReader(file)))
			{
	            String s;
	            
	            // count starts at 1 and is incremented before each line is handled, so while line
	            // n is handled it holds n+1.
	            int count = 1;
	            
	            while((s = bin.readLine()) != null)
	            {
	            	count ++;
	            	// Once any wrapper.java.additional line has been seen, the next asterisk
	            	// separator becomes the insertion point.
	            	if(s.contains("wrapper.java.additional")) {
	            		foundFirstwrapperJavaAdditional = true;
	            	}

	                // Checked ahead of the insertion branch, so existing log4j2 lines are copied
	                // unchanged and block any insertion after them.
	                if(s.contains("-Dlog4j.configuration="))
	                {
	                	if(!s.startsWith("#")) {
	                		str.append("#");
	                	}
	                	str.append(s).append("\n");
	                }
	                else if(s.contains("-Dlog4j2.configurationFile=")){
	                	alreadyUpdated = true;
	                	str.append(s).append("\n");
	                }
	                else if(!alreadyUpdated && foundFirstwrapperJavaAdditional && s.contains("#****************************")) { 
	                	//insert the log4j2 setting before the section separator that follows the wrapper.java.additional entries
	                	String log4j2Str = "wrapper.java.additional." + (count+5) + "=-Dlog4j2.configurationFile=file:${bridgegate_home}/conf/log4j2.xml";
                		str.append(log4j2Str).append("\n").append("\n");
                		str.append(s).append("\n");
                		
	                	alreadyUpdated = true;
	                } 
	                else {
	                	str.append(s).append("\n");
	                }
	            }
			}
	            
	            try(BufferedWriter bos = new BufferedWriter(new FileWriter(file)))
	            {
	                String s1 = str.toString();
	                bos.write(s1);
	                bos.flush();
	            }
	           
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			appendLog("Error updating bg_as2_service.conf configuration file - error: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog( sw.toString() );
		}
		
		
		
	}
    
    private static void updateFtpServiceConf(File target) {
		
		try {
			File file = new File(target, "bridgegate/bin/bg_ftp_service.conf");
			appendLog("updateFtpServiceConf() called. file=" + file.getAbsolutePath());
			
			try {
				File backupFile = new File(target, "bridgegate/bin/bg_ftp_service.conf.lg-bkup");
				if(backupFile != null && !backupFile.exists()) {
					copyFile(file, backupFile);
				}
			} catch(Exception e) {
				StringWriter sw = new StringWriter();
				appendLog("Could not backup Service Conf file=" + file + " - error: " + e.getMessage());
				e.printStackTrace(new PrintWriter(sw));
				appendLog( sw.toString() );
			}
			
			StringBuilder str = new StringBuilder();
			boolean alreadyUpdated = false;
			
			try(BufferedReader bin = new BufferedReader(new FileReader(file)))
			{
	            String s;
	            
	            int count = 1;
	            
	            while((s = bin.readLine()) != null)
	            {
	            	count ++;

	                if(s.contains("-Dlog4j.configuration="))
	                {
	                	if(!s.startsWith("#")) {
	                		str.append("#");
	                	}
	                	str.append(s).append("\n");
	                }
	                else if(s.contains("-Dlog4j2.configurationFile=")){
	                	alreadyUpdated = true;
	                	str.append(s).append("\n");
	                }
	                else if(!alreadyUpdated && s.contains("wrapper.java.app.mainclass")) { 
	                	String log4j2Str = "wrapper.java.additional." + (count+5) + "=-Dlog4j2.configurationFile=file:${bridgegate_home}/FTPServer/log4j2.properties";
                		str.append(log4j2Str).append("\n").append("\n");
                		str.append(s).append("\n");
                		
	                } 
	                else {
	                	str.append(s).append("\n");
	                }
	            }
			}
	            
	            try(BufferedWriter bos = new BufferedWriter(new FileWriter(file)))
	            {
	                String s1 = str.toString();
	                bos.write(s1);
	                bos.flush();
	            }
	           
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			appendLog("Error updating bg_ftp_service.conf configuration file - error: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog( sw.toString() );
		}
		
		
		
	}

    /**
     * Same as the FTP conf update but for bg_ssh_service.conf, pointing log4j2 at
     * FTPServer/SFTPServer/log4j2.properties.
     */
    private static void updateSshServiceConf(File target) {
		
		try {
			File file = new File(target, "bridgegate/bin/bg_ssh_service.conf");
			appendLog("updateSshServiceConf() called. file=" + file.getAbsolutePath());
			
			try {
				File backupFile = new File(target, "bridgegate/bin/bg_ssh_service.conf.lg-bkup");
				if(backupFile != null && !backupFile.exists()) {
					copyFile(file, backupFile);
				}
			} catch(Exception e) {
				StringWriter sw = new StringWriter();
				appendLog("Could not backup Service Conf file=" + file + " - error: " + e.getMessage());
				e.printStackTrace(new PrintWriter(sw));
				appendLog( sw.toString() );
			}
			
			StringBuilder str = new StringBuilder();
			boolean alreadyUpdated = false;
			
			try(BufferedReader bin = new BufferedReader(new FileReader(file)))
			{
	            String s;
	            
	            int count = 1;
	            
	            while((s = bin.readLine()) != null)
	            {
	            	count ++;

	                if(s.contains("-Dlog4j.configuration="))
	                {
	                	if(!s.startsWith("#")) {
	                		str.append("#");
	                	}
	                	str.append(s).append("\n");
	                }
	                else if(s.contains("-Dlog4j2.configurationFile=")){
	                	alreadyUpdated = true;
	                	str.append(s).append("\n");
	                }
	                else if(!alreadyUpdated && s.contains("wrapper.java.app.mainclass")) { 
	                	String log4j2Str = "wrapper.java.additional." + (count+5) + "=-Dlog4j2.configurationFile=file:${bridgegate_home}/FTPServer/SFTPServer/log4j2.properties";
                		str.append(log4j2Str).append("\n").append("\n");
                		str.append(s).append("\n");
                		
	                } 
	                else {
	                	str.append(s).append("\n");
	                }
	            }
			}
	            
	            try(BufferedWriter bos = new BufferedWriter(new FileWriter(file)))
	            {
	                String s1 = str.toString();
	                bos.write(s1);
	                bos.flush();
	            }
	           
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			appendLog("Error updating bg_ssh_service.conf configuration file - error: " + e.getMessage());
			e.printStackTrace(new PrintWriter(sw));
			appendLog( sw.toString() );
		}
		
		
		
	}
	
    /**
     * Each script patch runs in its own try, so a failure in one is logged and the others still
     * run.
     */
    public static void updateScripts(File target) {
		try {
			appendLog("updateScripts() called. target=" + target.getAbsolutePath());
			
			try {
				appendLog("calling updateRunbridgegate().");
				updateRunbridgegate(target);
			} catch(Exception e) {
				logException("Could not update Script runbridgegate", e);
			}
			
			try {
				appendLog("calling updateRunftpserver().");
				updateRunftpserver(target);
			} catch(Exception e) {
				logException("Could not update Script runftpserver", e);
			}
			
			try {
				appendLog("calling updateRunsshserver().");
				updateRunsshserver(target);
			} catch(Exception e) {
				logException("Could not update Script runsshserver", e);
			}
			
		}
		catch (Exception e) {
			logException("Could not update Scripts", e);
		} finally {
			appendLog("Completed call to updateScripts()");
		}
	}
    
    /**
     * Logs the message with the exception text, then the full stack trace as a second timestamped
     * entry.
     */
    private static void logException(String message, Exception e) {
    	StringWriter sw = new StringWriter();
		appendLog(message + " - error: " + e.getMessage());
		e.printStackTrace(new PrintWriter(sw));
		appendLog( sw.toString() );
	}
    
    /**
     * Skips the script if isFileLocked reports a lock. Otherwise it backs the script up once,
     * comments out -Dlog4j.configuration lines, and inserts a JAVA_OPTS line adding the log4j2
     * setting for conf/log4j2.xml just before the first line containing CATALINA_OPTS=$JAVA_OPTS,
     * unless a log4j2 setting came earlier. The new line extends JAVA_OPTS, so the CATALINA_OPTS
     * assignment that follows picks it up.
     */
    private static void updateRunbridgegate(File target) {
		
		try {
			File file = new File(target, "bridgegate/bin/runbridgegate");
			
			// The lock check opens the file in rw mode, which creates the file if it is absent.
			if(isFileLocked(file)) {
				appendLog("updateRunbridgegate() Could not update file=" + file);
			} else {
				appendLog("updateRunbridgegate() called. file=" + file.getAbsolutePath());
				
				try {
					File backupFile = new File(target, "bridgegate/bin/runbridgegate.lg-bkup");
					if(backupFile != null && !backupFile.exists()) {
						copyFile(file, backupFile);
					}
				} catch(Exception e) {
					logException("Could not backup Service Conf file=" + file, e);
				}
				
				StringBuilder str = new StringBuilder();
				boolean alreadyUpdated = false;
				
				try(BufferedReader bin = new BufferedReader(new FileReader(file)))
				{
		            String s;
		            while((s = bin.readLine()) != null)
		            {
		                if(s.contains("-Dlog4j.configuration="))
		                {
		                	if(!s.startsWith("#")) {
		                		str.append("#");
		                	}
		                	str.append(s).append("\n");
		                }
		                else if(s.contains("-Dlog4j2.configurationFile=")){
		                	alreadyUpdated = true;
		                	str.append(s).append("\n");
		                }
		                else if(!alreadyUpdated && s.contains("CATALINA_OPTS=$JAVA_OPTS")) { 
		                	String log4j2Str = "JAVA_OPTS=\"${JAVA_OPTS} -Dlog4j2.configurationFile=file:${BRIDGEGATE_HOME}/conf/log4j2.xml\"";
	                		str.append(log4j2Str).append("\n").append("\n");
	                		str.append(s).append("\n");
	                		
		                	alreadyUpdated = true;
		                } 
		                else {
		                	str.append(s).append("\n");
		                }
		            }
				}
		            
		            try(BufferedWriter bos = new BufferedWriter(new FileWriter(file)))
		            {
		                String s1 = str.toString();
		                bos.write(s1);
		                bos.flush();
		            }
			}
		           
		} catch (Exception e) {
			logException("Error updating runbridgegate script file", e);
		}
		
		
	}

    /**
     * Works like updateRunbridgegate, but the JAVA_OPTS line for FTPServer/log4j2.properties goes
     * before a line containing JAVA_HOME/bin/java; when that java line lacks JAVA_OPTS, the text
     * $JAVA_OPTS is spliced into it. The insertion happens before each such java line as long as
     * no log4j2 setting has been seen.
     */
    private static void updateRunftpserver(File target) {
		
		try {
			File file = new File(target, "bridgegate/bin/runftpserver");
			
			if(isFileLocked(file)) {
				appendLog("updateRunftpserver() Could not update file=" + file);
			} else {
				appendLog("updateRunftpserver() called. file=" + file.getAbsolutePath());
				
				try {
					File backupFile = new File(target, "bridgegate/bin/runftpserver.lg-bkup");
					if(backupFile != null && !backupFile.exists()) {
						copyFile(file, backupFile);
					}
				} catch(Exception e) {
					logException("Could not backup Service Conf file=" + file, e);
				}
				
				StringBuilder str = new StringBuilder();
				boolean alreadyUpdated = false;
				
				try(BufferedReader bin = new BufferedReader(new FileReader(file)))
				{
		            String s;
		            
		            while((s = bin.readLine()) != null)
		            {
		                if(s.contains("-Dlog4j.configuration="))
		                {
		                	if(!s.startsWith("#")) {
		                		str.append("#");
		                	}
		                	str.append(s).append("\n");
		                }
		                else if(s.contains("-Dlog4j2.configurationFile=")){
		                	alreadyUpdated = true;
		                	str.append(s).append("\n");
		                }
		                else if(!alreadyUpdated && s.contains("JAVA_HOME/bin/java")) { 
		                	String log4j2Str = "JAVA_OPTS=\"-Dlog4j2.configurationFile=file:${BRIDGEGATE_HOME}/FTPServer/log4j2.properties\"";
	                		str.append(log4j2Str).append("\n").append("\n");
	                		
	                		if(!s.contains("JAVA_OPTS")) {
	                			
	                			//add $JAVA_OPTS to the java command line
	                			StringBuilder sb = new StringBuilder(s);
	                			
	                			// Splices just before -DBRIDGEGATE, or else just after $JAVA14ARG,
	                			// whose length is 10. Example: $JAVA_HOME/bin/java $JAVA14ARG -cp
	                			// x Main becomes $JAVA_HOME/bin/java $JAVA14ARG $JAVA_OPTS  -cp x
	                			// Main. If neither token appears, the index stays -1, insert
	                			// throws, and the outer catch logs it without rewriting the file.
	                			int insertIndex = s.indexOf("-DBRIDGEGATE");
	                			if(insertIndex == -1) {
	                				insertIndex = s.indexOf("$JAVA14ARG");
	                				if(insertIndex > -1) {
	                					insertIndex += 10;
	                				}
	                				
	                			} 
	                			sb.insert(insertIndex, " $JAVA_OPTS ");
	                			str.append(sb.toString()).append("\n");
	                			
	                		} else {
	                			str.append(s).append("\n");
	                		}
	                		
		                	
		                } 
		                else {
		                	str.append(s).append("\n");
		                }
		            }
				}
		            
		            try(BufferedWriter bos = new BufferedWriter(new FileWriter(file)))
		            {
		                String s1 = str.toString();
		                bos.write(s1);
		                bos.flush();
		            }
			}
		           
		} catch (Exception e) {
			logException("Error updating runftpserver script file", e);
		}
		
		
		
	}

    /**
     * Same as updateRunftpserver, matching $JAVA_HOME/bin/java and using
     * FTPServer/SFTPServer/log4j2.properties.
     */
    private static void updateRunsshserver(File target) {
		
		try {
			File file = new File(target, "bridgegate/bin/runsshserver");
			
			if(isFileLocked(file)) {
				appendLog("updateRunsshserver() Could not update file=" + file);
			} else {
				appendLog("updateRunsshserver() called. file=" + file.getAbsolutePath());
				
				try {
					File backupFile = new File(target, "bridgegate/bin/runsshserver.lg-bkup");
					if(backupFile != null && !backupFile.exists()) {
						copyFile(file, backupFile);
					}
				} catch(Exception e) {
					logException("Could not backup Service Conf file=" + file, e);
				}
				
				StringBuilder str = new StringBuilder();
				boolean alreadyUpdated = false;
				
				try(BufferedReader bin = new BufferedReader(new FileReader(file)))
				{
		            String s;
		            
		            while((s = bin.readLine()) != null)
		            {
		                if(s.contains("-Dlog4j.configuration="))
		                {
		                	if(!s.startsWith("#")) {
		                		str.append("#");
		                	}
		                	str.append(s).append("\n");
		                }
		                else if(s.contains("-Dlog4j2.configurationFile=")){
		                	alreadyUpdated = true;
		                	str.append(s).append("\n");
		                }
		                else if(!alreadyUpdated && s.contains("$JAVA_HOME/bin/java")) { 
		                	String log4j2Str = "JAVA_OPTS=\"-Dlog4j2.configurationFile=file:${BRIDGEGATE_HOME}/FTPServer/SFTPServer/log4j2.properties\"";
	                		str.append(log4j2Str).append("\n").append("\n");
	                		
	                		if(!s.contains("JAVA_OPTS")) {
	                			
	                			//add $JAVA_OPTS to the java command line
	                			StringBuilder sb = new StringBuilder(s);
	                			
	                			// Same splice point rule as in updateRunftpserver: before
	                			// -DBRIDGEGATE, else after the 10 characters of $JAVA14ARG; with
	                			// neither token, insert at -1 throws to the outer catch.
	                			int insertIndex = s.indexOf("-DBRIDGEGATE");
	                			if(insertIndex == -1) {
	                				insertIndex = s.indexOf("$JAVA14ARG");
	                				if(insertIndex > -1) {
	                					insertIndex += 10;
	                				}
	                				
	                			} 
	                			sb.insert(insertIndex, " $JAVA_OPTS ");
	                			str.append(sb.toString()).append("\n");
	                			
	                		} else {
	                			str.append(s).append("\n");
	                		}
	                		
		                	
		                } 
		                else {
		                	str.append(s).append("\n");
		                }
		            }
				}
		            
		            try(BufferedWriter bos = new BufferedWriter(new FileWriter(file)))
		            {
		                String s1 = str.toString();
		                bos.write(s1);
		                bos.flush();
		            }
			}
		           
		} catch (Exception e) {
			logException("Error updating runsshserver script file", e);
			
		}
		
		
		
	}
    
    /**
     * Tries to take an exclusive lock on the whole file and releases it at once. tryLock returns
     * null when another process holds a conflicting lock, and throws OverlappingFileLockException
     * when this JVM already holds one; both count as locked. Any IOException, such as lacking
     * write permission, is logged and also treated as locked, so callers skip the file.
     */
    public static boolean isFileLocked(File file) {
        try {
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileChannel channel = raf.getChannel()) {
                FileLock lock = channel.tryLock(0L, Long.MAX_VALUE, false);
                if (lock != null) {
                    lock.release();
                    return false; // File is not locked
                }
                return true; // File is locked (by another program)
            }
        } catch (OverlappingFileLockException e) {
            return true; // File is locked within this JVM
        } catch (IOException e) {
        	logException("Error during lock check file=" + file, e);
            return true; // File probably locked outside JVM
        }
    }
    
	
}

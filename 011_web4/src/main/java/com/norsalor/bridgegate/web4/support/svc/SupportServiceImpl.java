/*
 * Manages the service-pack directory under the root directory for the support pages. It builds a
 * display model of the local service packs and external-jar zips, and merges in newer packs from
 * the remote location list. It can also stage a copy of a pack in a tmp subdirectory, and delete a
 * pack or zip locally and on all servers. Staging and deletion first confine the requested name to
 * that directory through isInServicePackDir. The remote location text comes from
 * BridgeGateController; GetServicePackHistory and getLatestAvailableSP filter it the same way but
 * apply different acceptance rules.
 */
package com.norsalor.bridgegate.web4.support.svc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.server.svc.ServerServiceImpl;
import com.norsalor.bridgegate.web4.support.ExternalJar;
import com.norsalor.bridgegate.web4.support.ServicePack;
import com.norsalor.bridgegate.web4.support.ServicePackFilter;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;

public class SupportServiceImpl implements ISupportService{
	
	/**
	 * Receives the user-facing error and info messages. It has no fallback, so it must be injected
	 * before a delete method runs or before directory creation fails in GetServicePackHistory.
	 */
	private Msger msger;

	private SessionManager sessionMgr;
	
	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	/**
	 * Creates a SessionManager on first use when none was injected. Both delete methods reach it
	 * only through this getter.
	 */
	public SessionManager getSessionMgr() {
		if(sessionMgr==null)
			sessionMgr = new SessionManager();
		return sessionMgr;
	}
	
	/**
	 * Fills the caller's map with SERVICE_PACKS and EXT_JARS and returns the same map. When the
	 * directory cannot be listed, the map comes back unchanged. Sorting and processing failures
	 * are logged per list. Only a failure outside those inner blocks becomes a
	 * CommandExecutionException.
	 */
	@Override
	public Map GetServicePackHistory(Map model, Locale locale) throws CommandExecutionException {
		
		// Get the location of the servicepack history
		String servicePackPath = BridgeGateController.getInstance().getBridgeGateRootDir() + "/servicepack";
		ServicePackFilter spFilter = new ServicePackFilter();
		
		 
		BridgeGateController bc = BridgeGateController.getInstance();
		String   bgRoot = bc.getBridgeGateRootDir();
		// This checks and creates the same directory that servicePackPath names, because both are
		// built from the root directory.
		boolean  doesServicePackDirExist 		= new File(bgRoot+"/servicepack/").exists();
		boolean  createServicePackDirStatus 	= true;
		
		// If this directory does not exist, create it; if that fails, notify the system admin/dev support.
		if ( !doesServicePackDirExist ) {
			createServicePackDirStatus = (new File(bgRoot+"/servicepack/")).mkdirs();
			// A failed mkdirs does not stop the method. The admin mail uses localized text while
			// the support notice uses English text, and the listing below then finds no directory.
			if (!createServicePackDirStatus) {
				msger.ERR(LocalizedText.getLocalizedString("ERR_SERV_PACK_DIR_CREATE_ADMIN_NOTIFIED", locale), "An unexpected error occurred creating the service pack directory. The system administrator has been notified.");
				BridgeGateController.sendSysAdminErrorEmail(
						LocalizedText.getLocalizedString("SOFTWARE_UPDATE_",locale) + LocalizedText.getLocalizedString("ERR_SERV_PACK_DIR_CREATE",locale),			
						LocalizedText.getLocalizedString("ERR_SERV_PACK_DIR_NOT_CREATED",locale) 
						);
				BridgeGateController.notifyBridgeGateSupport(
						LocalizedText.getEnglishPortalString("SOFTWARE_UPDATE_")+LocalizedText.getLocalizedString("ERR_SERV_PACK_DIR_CREATE",locale),			
						LocalizedText.getEnglishPortalString("ERR_SERV_PACK_DIR_NOT_CREATED") 
						);	
			}
		} 
		
		try {
			
			File dir = new File(servicePackPath);
			// listFiles returns null when the path is missing or is not a readable directory. This
			// guard skips both model entries in that case. The filtered listing is taken
			// separately on the next line.
			if (dir.listFiles() != null) {
				// Filter the listing of service pack files to get this so-called version history.
				File []files = dir.listFiles( spFilter );
				List<ServicePack> servicePacks = new ArrayList<ServicePack>();
				List<ExternalJar> externalJars = new ArrayList<ExternalJar>();
				// add the iterated service pack files to the list object
				for (File aFile : files) {
					if (aFile != null) {
						
						// A name such as "external_libs.zip" becomes an ExternalJar. Every other
						// name the filter accepts, including "external_libs.tar", becomes a
						// ServicePack.
						if(aFile.getName().startsWith("external") && aFile.getName().endsWith(".zip")) {
							externalJars.add(new ExternalJar(aFile));
						} else {
							servicePacks.add(new ServicePack(aFile));
						}
					}
				}
				
				//Sort servicePacks by version, then by date
				try {
					// Sorts newest version first, because s2 is compared to s1. On a version tie,
					// it reads the six characters before the last dot as yyMMdd and puts the later
					// date first; a pack with a readable date goes before one without. For a name
					// like "a.zip", lastIndexOf gives 1, so substring(-5, 1) throws. The catch
					// then leaves result at 0 and the pair keeps its order.
					Collections.sort(servicePacks, new Comparator() {
					    public int compare(Object o1, Object o2) {
					    	int result = 0;
					    	try {
						    	ServicePack s1 = (ServicePack) o1;
						    	ServicePack s2 = (ServicePack) o2;
						    	result = s2.getSpVersionInfo().compareTo(s1.getSpVersionInfo());
						    	if (result == 0) {
						    		LocalDate s1Dt1 = null;
						    		LocalDate s2Dt1 = null;
						    		String s1DatePart = s1.getName().substring(s1.getName().lastIndexOf(".") - 6, s1.getName().lastIndexOf("."));
						    		if (s1DatePart != null && s1DatePart.length() == 6)
						    			s1Dt1 = LocalDate.parse(s1DatePart, DateTimeFormatter.ofPattern("yyMMdd"));
						    		String s2DatePart = s2.getName().substring(s2.getName().lastIndexOf(".") - 6, s2.getName().lastIndexOf("."));
						    		if (s2DatePart != null && s2DatePart.length() == 6)
						    			s2Dt1 = LocalDate.parse(s2DatePart, DateTimeFormatter.ofPattern("yyMMdd"));
						    		
						    		if (s1Dt1 != null && s2Dt1 != null)
						    			result = s2Dt1.compareTo(s1Dt1);
						    		else {
						    			if (s1Dt1 == null && s2Dt1 != null)
						    				result = 1;
						    			else if (s1Dt1 != null && s2Dt1 == null)
						    				result = -1;
						    		}
						    	}
					    	} catch (Exception ex) {
					    		Log.debug(this.getClass(), () -> "servicePacks sorting error: ", ex);
					    	}
					    	
				            return result;
					    }
					});
					
					//immediately add latest available SP to list
					model.put("SERVICE_PACKS", ServicePack.processServicePackList(fillInLatestAvailableSP(servicePacks)));
					
				} catch(Exception e) {
					// Reached when sorting, reading the remote locations or processing the list
					// fails. SERVICE_PACKS is then left unset, and the external-jar block below
					// still runs.
					Log.error(this.getClass(), e);
				}
				
				//Sort externalJars by name
				try {
					// Orders the zips by plain String comparison, in reverse: case-sensitive and
					// descending.
					Collections.sort(externalJars, new Comparator() {
					    public int compare(Object o1, Object o2) {
					    	int result = 0;
					    	try {
						    	ExternalJar e1 = (ExternalJar) o1;
						    	ExternalJar e2 = (ExternalJar) o2;
						    	result = e2.getName().compareTo(e1.getName());
					    	} catch(Exception ex) {
					    		Log.debug(this.getClass(), () -> "externalJars sorting error: ", ex);
					    	}
					    	
				            return result;
					    }
					});
					
					model.put("EXT_JARS", externalJars);
					try {
						ServerServiceImpl serverService = new ServerServiceImpl();
						String jarsVersionMessage = serverService.getJarsVersionMismatchMessage();
						if(jarsVersionMessage != null && !jarsVersionMessage.isEmpty()) {}
						
					} catch(Exception e) {
						e.printStackTrace();
					}
				} catch(Exception e) {
					Log.error(this.getClass(), e);
				}
			}
		} catch( Exception ret) {
    		// Wraps any failure outside the inner handlers, such as one from the filtered listing
    		// or from building a ServicePack, into a localized CommandExecutionException.
    		Log.error(this.getClass(), ret);
			throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_RETV_LATEST_SP",locale));
		}
		return model;
	}
	
	/**
	 * Resolves the name under servicepack and continues only when the file exists inside that
	 * directory. It then copies the file to servicepack/tmp under the same name. The copy and the
	 * tmp directory are both marked for deletion when the JVM exits. A copy failure is logged.
	 */
	@Override
	public void PrepareRevertServicePack(String servicePackName, Locale locale) throws CommandExecutionException {
		
		boolean copyFile = true;

		//Get the file
		ArrayList errors = new ArrayList();

		// Uses the same prefixFile base as isInServicePackDir, so the confinement check compares
		// paths built the same way.
		String fileLocation = FileUtil.prefixFile("servicepack/"+servicePackName, 4);
		File file = new File (fileLocation);

		try {
            // Rejects names that resolve outside the directory, for example through "../", and
            // names that resolve to the directory itself.
            if ( !isInServicePackDir(file) || !file.exists() ) {
            	copyFile = false;
            }
		} catch ( Throwable th) {
			copyFile = false;
			errors.add(LocalizedText.getLocalizedString("FRG_SP_ERR_DUR_UPDATE") + fileLocation + LocalizedText.getLocalizedString("FRG_SP_ERR_NOT_LOCATED"));			
		}
		
		if ( (errors.size() > 0) || !copyFile ) {
			//TODO: Need exception mechanism here ??? 
		} else {
			try {
				
				//Check whether this file is too large to be added to the history
				if ( file.length() > (long)2147483647 ) {
					errors.add(LocalizedText.getLocalizedString("ERR_SP_OCCURED") + LocalizedText.getLocalizedString("ERR_SP_NOT_WRITTEN") + " File too large. prepareRevertServicePack() SupportServiceImpl.java.");
				}
				
				//Copy the service pack into the tmp directory
				String fileUploadTmpDir = "";
				try {
					fileUploadTmpDir = FileUtil.prefixFile("/servicepack/tmp", 4);
				} catch(Throwable t){}
				File tmpDir = new File(fileUploadTmpDir);
				String uploadFileName = "";
				boolean fileCreated = true;
				if ( !tmpDir.exists() ) {
					fileCreated = tmpDir.mkdirs();
				}
				// deleteOnExit removes entries in reverse order of registration. The copy is
				// registered after this directory, so it is deleted first, which lets the
				// now-empty directory be removed too.
				tmpDir.deleteOnExit();
				// Copies between two paths relative to the same prefix. destnFileLocation below
				// resolves to the file this call wrote.
				FileUtil.writeFile(fileLocation,"servicepack/tmp/"+servicePackName, 4);

				String destnFileLocation = FileUtil.prefixFile("servicepack/tmp/"+servicePackName, 4);
				
				//Mark the copied file for deletion on exit
				File destnFile = new File(destnFileLocation);
				try {
					if ( destnFile.exists() ) 
						destnFile.deleteOnExit();
				} catch ( Throwable th) {
					errors.add(LocalizedText.getLocalizedString("ERR_SP_OCCURED") + LocalizedText.getLocalizedString("ERR_SP_NOT_WRITTEN"));
				} 
			} catch (Exception e) {
				Log.error(this.getClass(), "SupportServiceImpl.prepareRevertServicePack() - Error moving service pack to /tmp: "+ e.getMessage(),e);
				errors.add(LocalizedText.getLocalizedString("ERR_SP_OCCURED") + LocalizedText.getLocalizedString("ERR_SP_NOT_WRITTEN"));
			}
		} 
	}

	/**
	 * Delete a service pack from the filesystem
	 * @param servicePackName
	 * @throws CommandExecutionException 
	 */
	@Override
	public void DeleteServicePack(String servicePackName, Locale locale, HttpServletRequest request) throws CommandExecutionException {
		// A name outside the directory, or a missing file, produces the "not located" message. An
		// exception during that check produces the "not found" message. Each collected error goes
		// to msger, and then a localized CommandExecutionException is thrown.
		boolean deleteFile = true;
		ArrayList<String> errors = new ArrayList<String>();
		String fileLocation = FileUtil.prefixFile("servicepack/" + servicePackName, 4);
		File file = new File(fileLocation);
		try {
			if (!isInServicePackDir(file) || !file.exists()) {
				deleteFile = false;
				errors.add(LocalizedText.getLocalizedString("FRG_SP_ERR_DUR_UPDATE", locale) + fileLocation + LocalizedText.getLocalizedString("FRG_SP_ERR_NOT_LOCATED", locale));
			}
		} catch (Throwable th) {
			deleteFile = false;
			errors.add(LocalizedText.getLocalizedString("ERR_SP_OCCURED", locale) + LocalizedText.getLocalizedString("ERR_SP_NOT_FOUND", locale));
		}

		if (errors.isEmpty() && deleteFile) {
			try {
				// Only an exception is turned into CommandExecutionException. A delete that
				// returns false is reported through msger and the method returns normally.
				boolean deleted = file.delete();
				if (!deleted) {
					msger.ERR(LocalizedText.getLocalizedString("ERR_SP_DELETE_FAILED", locale), "Failed to delete service pack file: " + servicePackName);
				} else {
					msger.INFO(LocalizedText.getLocalizedString("SUCCESS_SP_DELETE", locale), "Successfully deleted service pack: " + servicePackName);
				}
			} catch (Exception e) {
				Log.error(this.getClass(), "Error deleting service pack: " + e.getMessage(), e);
				throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_SP_DELETE_FAILED", locale));
			} finally {
				
				// The finally block runs after every local delete attempt, including one that
				// returned false or threw. It asks the file EJB to remove the same relative path
				// from all servers, and a failure there is logged only at debug level.
				String username = null;
				try {
					User user = (User)getSessionMgr().getUser(request);
					// The username is null when the request has no session user; the call below
					// still runs.
					username = user!=null?user.getUserName():null;
					SystemManager.getFileEJB().deleteFileFromAllServers("servicepack/" + servicePackName, username, 4);
				} catch(Exception e) {
					Log.debug(this.getClass(), "Error deleting service pack FromA ll Servers: " + e.getMessage(), e);
				}
				
				
			}
		} else {
			for (String error : errors) {
				msger.ERR(error, "Error occurred while trying to delete service pack");
			}
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_SP_DELETE_FAILED", locale));
		}
	}

	@Override
	public void DeleteExternalJarZip(String externalJarsZipName, Locale locale, HttpServletRequest request)
			throws CommandExecutionException {
		// Follows the same steps as DeleteServicePack on the same directory, using the EXTJAR
		// message keys instead.
		boolean deleteFile = true;
		ArrayList<String> errors = new ArrayList<String>();
		String fileLocation = FileUtil.prefixFile("servicepack/" + externalJarsZipName, 4);
		File file = new File(fileLocation);
		try {
			if (!isInServicePackDir(file) || !file.exists()) {
				deleteFile = false;
				errors.add(LocalizedText.getLocalizedString("FRG_EXTJAR_ERR_DUR_UPDATE", locale) + fileLocation + LocalizedText.getLocalizedString("FRG_EXTJAR_ERR_NOT_LOCATED", locale));
			}
		} catch (Throwable th) {
			deleteFile = false;
			errors.add(LocalizedText.getLocalizedString("ERR_EXTJAR_OCCURED", locale) + LocalizedText.getLocalizedString("ERR_EXTJAR_NOT_FOUND", locale));
		}

		if (errors.isEmpty() && deleteFile) {
			try {
				boolean deleted = file.delete();
				if (!deleted) {
					msger.ERR(LocalizedText.getLocalizedString("ERR_EXTJAR_DELETE_FAILED", locale), "Failed to delete external jars zip file: " + externalJarsZipName);
				} else {
					msger.INFO(LocalizedText.getLocalizedString("SUCCESS_EXTJAR_DELETE", locale), "Successfully deleted external jars zip: " + externalJarsZipName);
				}
			} catch (Exception e) {
				Log.error(this.getClass(), "Error deleting external jars zip: " + e.getMessage(), e);
				throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_EXTJAR_DELETE_FAILED", locale));
			} finally {
				
				// As in DeleteServicePack, this cross-server removal runs whether the local delete
				// succeeded, returned false or threw.
				String username = null;
				try {
					User user = (User)getSessionMgr().getUser(request);
					username = user!=null?user.getUserName():null;
					SystemManager.getFileEJB().deleteFileFromAllServers("servicepack/" + externalJarsZipName, username, 4);
				} catch(Exception e) {
					Log.debug(this.getClass(), "Error deleting service pack FromA ll Servers: " + e.getMessage(), e);
				}
			}
		} else {
			for (String error : errors) {
				msger.ERR(error, "Error occurred while trying to delete external jars zip");
			}
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_EXTJAR_DELETE_FAILED", locale));
		}
	}

	/**
	 * Canonicalizes both paths, which resolves ".." and symbolic links. Path.startsWith compares
	 * whole path components, so a sibling such as "servicepack2/x" is not inside "servicepack".
	 * Any exception, including one from canonicalization, counts as outside.
	 */
	private static boolean isInServicePackDir(File file) {
		try {
			File base = new File(FileUtil.prefixFile("servicepack", 4)).getCanonicalFile();
			File target = file.getCanonicalFile();
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Splits the location text on runs of CR or LF characters. Lines that start with "http" and
	 * end in ".zip" or ".tar" go through addLatestAvailableSP in order, so a line ending ".tar.gz"
	 * is dropped. Accepted packs are inserted at index 0, which puts later lines ahead of earlier
	 * ones. A null location throws at split; the exception is logged and the list comes back
	 * unchanged.
	 */
	private static List<ServicePack> fillInLatestAvailableSP(List<ServicePack> servicePacks) throws Exception {
		try {
			String latestServicePackLocation = getLatestServicePackLocation();
			
			//split on new line if there are more than one Locations being returned
			String[] latestServicePackLocationSplits = latestServicePackLocation.split("[\\r\\n]+");
			List<String> latestSvcPacks = new ArrayList<String>();
			for(String aSplit : latestServicePackLocationSplits) {
				//only add if it's an http URL to a .zip or .tar file
				if(aSplit != null && !aSplit.isEmpty() && aSplit.startsWith("http") && (aSplit.endsWith(".zip") || aSplit.endsWith(".tar")))
				    latestSvcPacks.add(aSplit);
			}
			
			String[] latestSvcPacksArr = new String[latestSvcPacks.size()];
			latestSvcPacks.toArray(latestSvcPacksArr);
			
			for(String servicePackLocation : latestSvcPacksArr) 
				servicePacks = addLatestAvailableSP(servicePacks, servicePackLocation); //add if not downloaded or installed
		} catch(Exception ex) {
			Log.error(SupportServiceImpl.class,"fillInLatestAvailableSP() exception: ",ex);			
		}
		
		return servicePacks;
	}
	
	/**
	 * The pack name is the text after the last '/'. A remote pack is skipped when it is already
	 * installed or a local file has the same name, ignoring case. Otherwise it is inserted at the
	 * front, but only when it is newer than the running version and has the same major number.
	 */
	private static List<ServicePack> addLatestAvailableSP(List<ServicePack> servicePacks, String latestServicePackLocation) throws Exception {
		try {
			//Check if the latest servicepack is already on the system
			Boolean isInstalled = checkLatestAvailableSPInstalled(latestServicePackLocation);
			Boolean isDownloaded = checkLatestAvailableSPDownloaded(latestServicePackLocation, servicePacks);
			
			//If it's not on the system then add it as the latest available servicepack
			if(!isInstalled && !isDownloaded) {
				String latestServicePackName = latestServicePackLocation.substring(latestServicePackLocation.lastIndexOf("/") + 1);
				ServicePack latestServicePack = new ServicePack(latestServicePackName, false, true, latestServicePackLocation);
				
				if(latestServicePack.newerThan(Version.getVersionInfo()) && Version.getVersionInfo().major == latestServicePack.getSpVersionInfo().major) { //only add Latest SP if the major matches the system's
					servicePacks.add(0, latestServicePack);
				}
			}
		} catch(Exception ex) {
			Log.error(SupportServiceImpl.class,"fillInLatestAvailableSP() exception: ",ex);			
		}
		
		return servicePacks;
	}

	/**
	 * The loop does not stop at the first match. The result is true when any listed pack matches,
	 * and false for a null or empty location.
	 */
	private static Boolean checkLatestAvailableSPDownloaded(String latestServicePackLocation, List<ServicePack> servicePacks) throws Exception {
		Boolean isDownloaded = false;
		
		try {
			if (latestServicePackLocation != null && !latestServicePackLocation.isEmpty()) {
				String latestServicePackName = latestServicePackLocation.substring(latestServicePackLocation.lastIndexOf("/") + 1);
				for(ServicePack sp : servicePacks) {
					if(latestServicePackName.equalsIgnoreCase(sp.getName()))
						isDownloaded = true;
				}
			}
		} catch (Exception ex) {
			Log.error(SupportServiceImpl.class, "checkLatestAvailableSPDownloaded() exception: ", ex);
		}

		return isDownloaded;
	}
	
	/**
	 * Delegates to ServicePack.checkInstalled with the name after the last '/'. A null or empty
	 * location, or an exception, yields false.
	 */
	private static Boolean checkLatestAvailableSPInstalled(String latestServicePackLocation) throws Exception {
		Boolean isInstalled = false;
		
		try {
			if (latestServicePackLocation != null && !latestServicePackLocation.isEmpty()) {
				String latestServicePackName = latestServicePackLocation.substring(latestServicePackLocation.lastIndexOf("/") + 1);
				if (ServicePack.checkInstalled(latestServicePackName))
					isInstalled = true;
			}
		} catch (Exception ex) {
			Log.error(SupportServiceImpl.class, "checkLatestAvailableSPInstalled() exception: ", ex);
		}

		return isInstalled;
	}
	
	public static String getLatestServicePackLocation() {
		return BridgeGateController.getLatestServicePackLocation();
	}

	/**
	 * Filters the remote lines the same way as fillInLatestAvailableSP, but checks only
	 * installation: it has no local-file check and no major-version match. Each later qualifying
	 * line replaces the earlier result. It returns null when none is newer than the running
	 * version.
	 */
	public static ServicePack getLatestAvailableSP() throws Exception {
		ServicePack servicePack = null;
		
		try {
			String latestServicePackLocation = getLatestServicePackLocation();
			
			//split on new line if there are more than one Locations being returned
			String[] latestServicePackLocationSplits = latestServicePackLocation.split("[\\r\\n]+");
			List<String> latestSvcPacks = new ArrayList<String>();
			for(String aSplit : latestServicePackLocationSplits) {
				//only add if it's an http URL to a .zip or .tar file
				if(aSplit != null && !aSplit.isEmpty() && aSplit.startsWith("http") && (aSplit.endsWith(".zip") || aSplit.endsWith(".tar")))
				    latestSvcPacks.add(aSplit);
			}
			
			String[] latestSvcPacksArr = new String[latestSvcPacks.size()];
			latestSvcPacks.toArray(latestSvcPacksArr);
			
			for(String servicePackLocation : latestSvcPacksArr) {
				//Check if the latest servicepack is already on the system
				Boolean isInstalled = checkLatestAvailableSPInstalled(servicePackLocation);
				
				//If it's not on the system then consider it as the latest available servicepack
				if(!isInstalled) {
					String latestServicePackName = servicePackLocation.substring(servicePackLocation.lastIndexOf("/") + 1);
					ServicePack latestServicePack = new ServicePack(latestServicePackName, false, true, servicePackLocation);
					// Version.getBuild must parse as yyMMdd. If parsing throws, the loop ends, the
					// message is logged at info level, and any pack chosen on an earlier line is
					// still returned.
					ServicePack.processServicePack(latestServicePack, Instant.parse(Version.getBuild(), DateTimeFormat.forPattern("yyMMdd")));
					if(latestServicePack.newerThan(Version.getVersionInfo()))
						servicePack = latestServicePack;
				}
			}
		} catch (Exception ex) {
			Log.info(SupportServiceImpl.class, "getLatestAvailableSP() exception: " + ex.getMessage());
		}

		return servicePack;
	}
}

/*
 * Describes one service pack archive, derives its version from the file name and compares it with
 * the running build. Each constructor normalizes the name, flags the pack as installed when the
 * name matches the running build's archive name, and parses major, minor, patch and an optional
 * info tag into spVersionInfo. processServicePackList then marks packs as newer, either by a
 * higher version or, at an equal version, by a yyMMdd date in the name later than the build date.
 */
package com.norsalor.bridgegate.web4.support;

import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.VersionInfo;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;

public class ServicePack {
	private static 				final 			String 			bgSpStr 			= "bridgegateSP";
	private static 				final 			String			versionBuildStr		= Version.getBuild();
	/**
	 * checkInstalled matches names ending in the build string plus .zip or .tar, and
	 * processServicePackList parses the same build string as a yyMMdd date.
	 */
	private static				final			String 			zipStr 				= versionBuildStr +".zip";
	private static				final 			String 			tarStr 				= versionBuildStr +".tar";
	private 					File 			theFile 			= null;
	private						String			name				= "";
	private 					Boolean			isDownloaded		= true;
	private 					Boolean			currentlyInstalled	= false;
	private 					Boolean			isLatest			= false;
	private 					Boolean			isNewer				= false;
	/**
	 * Default 0.0.0 with no info; it remains when buildVersion cannot parse the name, because the
	 * finally block replaces only a null value.
	 */
	private 					VersionInfo		spVersionInfo		= new VersionInfo(
																		Integer.parseInt("0"),	//major
																		Integer.parseInt("0"),	//minor
																		Optional.of(Integer.decode("0")),	//patch
																		Optional.empty());  //info
	private 					String			spURL				= null;
	
	public ServicePack(File _theFile) {
		// Delegates with downloaded true, latest false and no URL, then keeps the file.
		this(_theFile.getName(),true,false,null);
		this.theFile = _theFile;
	}

	public ServicePack(String _name, Boolean _isDownloaded, Boolean _isLatest, String _spURL) {
		super();
		// setName runs first because checkInstalled and buildVersion both read the normalized
		// name.
		this.setName(_name);
		this.isDownloaded = _isDownloaded;
		this.isLatest = _isLatest;
		this.currentlyInstalled = this.checkInstalled(
				this.name
		);
		this.spURL = _spURL;
		this.buildVersion();
	}
	
	private void buildVersion() {
		try {
			String tempName = this.name;
			if (tempName!=null && !tempName.isEmpty()) {
				// examples
				
				//0.2.3_151105.zip
				//v0.2.3_ea_patch.zip
				//bridgegateSP0.2.2_151105.zip
				//bridgegateSP_0.1.21-ea.zip
				//bridgegateSP_0.1.21_patched_152209.zip
				//bridgegateSP0.2.2_151105.zip
				//bridgegateSP4.0.0_161102.zip
				
				if (tempName.startsWith(bgSpStr)) {
					tempName = tempName.substring(bgSpStr.length());
				}
				if (tempName.startsWith("_")) {
					tempName = tempName.substring(1);
				}
				if (tempName.endsWith(".zip")) {
					tempName = tempName.substring(0,tempName.lastIndexOf(".zip"));
				}
				// Example: bridgegateSP_0.1.21-ea.zip loses its prefix, underscore and extension
				// to become 0.1.21-ea. The first piece split on _ is the version, so 4.0.0_161102
				// keeps 4.0.0.
				String[] nameSplits = tempName.split("_");
				String spVersion = null;
				if (nameSplits!=null	&
					nameSplits.length>0 ) {
					spVersion = nameSplits[0];
					if (spVersion!=null) {
						// The -1 limit keeps trailing empty pieces, so a version like 4. yields an
						// empty minor that fails to parse and leaves the default.
						final String[] spVersionSplits = spVersion.split("\\.",-1 );
						final String majorVersion = (spVersionSplits.length>0 ? spVersionSplits[0] : "0");
						//guard
						String majorV = majorVersion;
						// A major or minor longer than three characters is taken as 0 instead of
						// being parsed.
						if (majorV.length()>3) {
							majorV = "0";
						}
						final String minorVersion = (spVersionSplits.length>1 ? spVersionSplits[1] : "0");
						//guard
						String minorV = minorVersion;
						if (minorV.length()>3) {
							minorV = "0";
						}
						String patch = (spVersionSplits.length>2 ? spVersionSplits[2] : "0");
						String info  = "";
						// Continuing the example, 21-ea becomes patch 21 and info ea; missing
						// pieces default to 0, and empty info becomes Optional.empty.
						if (patch.contains("-")) {
							//there's info in the patch
							final String[] patchSplits = patch.split("-");
							patch = patchSplits[0];
							info = patchSplits[1];
						}
						
						// Integer.decode reads a leading 0 as octal and 0x as hex, unlike parseInt
						// for major and minor. A name like v0.2.3_ea_patch.zip fails on v0 and
						// keeps the default.
						this.spVersionInfo = new VersionInfo(
								Integer.parseInt(majorV),	//major
								Integer.parseInt(minorV),	//minor
								Optional.of(Integer.decode(patch)),	//patch
								"".equals(info) ? Optional.empty() : Optional.of(info)
								);
					}
				}
			}
		} catch(Exception ex) {
			Log.error(ServicePack.class,"checkInstalled() exception: ",ex);
		} finally {
			if (this.spVersionInfo==null) {
				this.spVersionInfo = new VersionInfo(
						Integer.parseInt("0"),	//major
						Integer.parseInt("0"),  //minor
						Optional.of(Integer.decode("0")),  //patch
						Optional.empty());  //info
			}
		}
	}
	
	/**
	 * True only when the name starts with bridgegateSP and ends with the build string followed by
	 * .zip or .tar; a null or empty name gives false.
	 */
	public static Boolean checkInstalled(String name) {
		Boolean _currentlyInstalled = false;
		try {
		if (name!=null && !name.isEmpty()) {
				if (name.startsWith(bgSpStr)) {
						if (name.endsWith(zipStr) || name.endsWith(tarStr)) {
							_currentlyInstalled = true;
						}
				}
			}
		} catch(Exception ex) {
			Log.error(ServicePack.class,"checkInstalled() exception: ",ex);
		}
		return _currentlyInstalled;
	}
	
	public static List<ServicePack> processServicePackList(List<ServicePack> servicePacks) {
		try {
			// Parsed once for all packs; if the build string is not a yyMMdd date, no pack is
			// processed. The same list is returned either way, with its packs updated in place.
			final Instant versionBuildInstant = Instant.parse(
						versionBuildStr,
						DateTimeFormat.forPattern("yyMMdd"));
			for (ServicePack sp : servicePacks) {
				processServicePack(sp,versionBuildInstant);
			}
		} catch(Exception ex){ 
			Log.error(ServicePack.class,"processServicePackList() exception: ",ex);
		} 
		return servicePacks;
	}
	
	/**
	 * Only ever sets isNewer to true and never clears it; a failure is logged and the pack is
	 * returned as it was.
	 */
	public static ServicePack processServicePack(ServicePack sp,Instant versionBuildInstant) {
		try {
			if (sp.getSpVersionInfo()!=null) {
				//is Newer ?
				if (sp.newerThan(Version.getVersionInfo())) {
					sp.setNewer(true);
				} else if (sp.getSpVersionInfo()!=null && sp.getSpVersionInfo().equals(Version.getVersionInfo())) {
					//check the version date on the file name
					final String datePart = sp.getName().substring(sp.getName().lastIndexOf(".")-6, sp.getName().lastIndexOf("."));

					// datePart is the six characters before the last dot, so
					// bridgegateSP4.0.0_161102.zip gives 161102; a shorter name makes substring
					// throw, which is caught.
					if (datePart!=null && datePart.length()==6) {
						if (Instant.parse(datePart, DateTimeFormat.forPattern("yyMMdd")).isAfter(versionBuildInstant)) {
							sp.setNewer(true);								
						}
					}
				}
			}
		} catch(Exception ex) {
			Log.error(ServicePack.class,"processServicePack() exception: ",ex);
		}
		return sp;
	}
	
	/**
	 * Parses the build string on every call and, unlike processServicePackList, lets a parse
	 * failure propagate to the caller.
	 */
	public Instant getVersionBuildInstant() {
		return Instant.parse(
					versionBuildStr,
					DateTimeFormat.forPattern("yyMMdd"));
	}
	
	public File getTheFile() {
		return theFile;
	}
	public void setTheFile(File theFile) {
		this.theFile = theFile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Drops any text before bridgegateSP, so x-bridgegateSP4.0.0_161102.zip becomes
		// bridgegateSP4.0.0_161102.zip; a null name throws here.
		if (!name.startsWith(bgSpStr) && name.contains(bgSpStr)) {
			name = name.substring(name.indexOf(bgSpStr));
		}
		this.name = name;
	}

	public Boolean getDownloaded() {
		return isDownloaded;
	}

	public void setDownloaded(Boolean downloaded) {
		isDownloaded = downloaded;
	}

	public Boolean getCurrentlyInstalled() {
		return currentlyInstalled;
	}

	public void setCurrentlyInstalled(Boolean currentlyInstalled) {
		this.currentlyInstalled = currentlyInstalled;
	}

	public Boolean getLatest() {
		return isLatest;
	}

	public void setLatest(Boolean latest) {
		isLatest = latest;
	}

	public Boolean getNewer() {
		return isNewer;
	}

	public void setNewer(Boolean newer) {
		isNewer = newer;
	}

	public VersionInfo getSpVersionInfo() { 
		return spVersionInfo;
	}

	public void setSpVersionInfo(VersionInfo spVersionInfo) {
		this.spVersionInfo = spVersionInfo;
	}

	public String getSpURL() {
		return spURL;
	}

	public void setSpURL(String theURL) {
		this.spURL = theURL;
	}
	
	public boolean newerThan(VersionInfo other) {
		boolean retVal = false;
		
		// Gives false when either version is null; otherwise defers to VersionInfo.newerThan.
		if (this.getSpVersionInfo()!= null & other!=null) {
			retVal = this.getSpVersionInfo().newerThan(other);
		} else {
			retVal = false;
		}
		return retVal;
	}
	
}

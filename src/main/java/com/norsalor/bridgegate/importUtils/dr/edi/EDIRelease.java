package com.norsalor.bridgegate.importUtils.dr.edi;

/**
 * A release of the X12 standard in the repository (e.g. 5010), with the folder it is listed under.
 */
public class EDIRelease
{
 private final String releaseUID;
 private final String releaseParentDir;

 public EDIRelease(String releaseUID, String releaseParentDir)
 {
  this.releaseUID = releaseUID;
  this.releaseParentDir = releaseParentDir;
 }

 public String getReleaseUID() { return releaseUID; }
 public String getReleaseParentDir() { return releaseParentDir; }

 /** The release as shown to the user and handed back to list its transaction sets: its id. */
 public String getReleaseVersion() { return releaseUID; }

 /** Where the release is listed: data_formats/PARENT_DIR/RELEASE_UID. */
 public String getPath() { return "data_formats/" + releaseParentDir + "/" + releaseUID; }

 @Override
 public String toString()
 {
  return releaseUID;
 }
}

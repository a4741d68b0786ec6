package com.norsalor.bridgegate.importUtils.dr.edi;

import com.norsalor.bridgegate.importUtils.dr.DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.IDocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The X12 repositories: a repository file in conf/data_formats named for a release (key
 * edi_RELEASE) is used for that release; every other release comes from the repository shipped
 * with the program.
 */
public class EDIDocRepFactory extends DocRepFactory implements IDocRepFactory
{
 static final String SHIPPED = "edi_dr";
 private static EDIDocRepFactory instance;

 private EDIDocRepFactory()
 {
  super();
 }

 public static synchronized EDIDocRepFactory getInstance()
 {
  if (instance == null)
   instance = new EDIDocRepFactory();
  return instance;
 }

 private static String fileRepositoryUrl(String releaseUID)
 {
  Map<String,String> reps = loadDrRepositories();
  String dsn = (reps == null) ? null : reps.get("edi_" + releaseUID);
  return (dsn == null) ? null : JDBC_PREFIX + "file:" + dsn.replace(File.separatorChar, '/');
 }

 @Override
 public List getReleases()
 {
  ArrayList<EDIRelease> ret = new ArrayList<EDIRelease>();
  try
  {
   ret.addAll(new EDIDocRepAccessor(null, SHIPPED).getReleases());
  }
  catch (RepositoryException e)
  {
   Log.error(EDIDocRepFactory.class, e.getMessage());
  }
  return ret;
 }

 /** The accessor of the release: its repository file, else the shipped repository. */
 @Override
 public Object getDocRepository(String releaseUID)
 {
  return new EDIDocRepAccessor(fileRepositoryUrl(releaseUID), SHIPPED);
 }
}

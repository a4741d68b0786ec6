/*
 * Lists the HL7 versions of the shipped repository and hands out accessors through one lazily
 * created instance. getDocRepository rereads the version list on every call only to warn about an
 * unknown version, then returns an accessor anyway.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import com.norsalor.bridgegate.importUtils.dr.DocRepDatabase;
import com.norsalor.bridgegate.importUtils.dr.DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.IDocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The HL7 repository shipped with the program (table HL7_VERSION): its versions, and an accessor
 * for each.
 */
public class HL7DocRepFactory extends DocRepFactory implements IDocRepFactory
{
 /**
  * Repository name given to DocRepDatabase.connect here and by HL7DocRepAccessor, so both read the
  * same database.
  */
 static final String SHIPPED = "hl7_dr";
 private static HL7DocRepFactory instance;

 private HL7DocRepFactory()
 {
  super();
 }

 public static synchronized HL7DocRepFactory getInstance()
 {
  if (instance == null)
   instance = new HL7DocRepFactory();
  return instance;
 }

 @Override
 public List getReleases()
 {
  ArrayList<HL7Versions> ret = new ArrayList<HL7Versions>();
  try (Connection con = DocRepDatabase.connect(null, SHIPPED);
    PreparedStatement ps = con.prepareStatement("SELECT HL7_VERSION, DESCRIPTION FROM HL7_VERSION ORDER BY HL7_VERSION");
    ResultSet rs = ps.executeQuery())
  {
   while (rs.next())
    ret.add(new HL7Versions(rs.getString(1), rs.getString(2)));
  }
  catch (RepositoryException | SQLException e)
  {
   // A failed connection or query is only logged, so the list holds the rows read before the
   // failure, possibly none.
   Log.error(HL7DocRepFactory.class, e.getMessage());
  }
  return ret;
 }

 /** The accessor of the version (a version the repository lacks gives empty answers). */
 @Override
 public Object getDocRepository(String version)
 {
  boolean known = false;
  // The loop checks every version; a null version argument finds no match, since equals(null) is
  // false.
  for (Object o : getReleases())
   known |= ((HL7Versions) o).getHl7Version().equals(version);
  if (!known)
   Log.warn(HL7DocRepFactory.class, "No HL7 document repository for version " + version);
  return new HL7DocRepAccessor(version);
 }
}

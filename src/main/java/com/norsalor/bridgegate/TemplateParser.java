package com.norsalor.bridgegate;

import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the template readers: the account the template belongs to, whether comments are loaded,
 * whether the template is written back after reading, the reportable and log fields met while
 * reading, and a cache of parsed inbound templates (handed out as copies).
 */
public abstract class TemplateParser implements Cloneable, Serializable
{
 private static final long serialVersionUID = 1L;

 private static final Map<String,TemplateParser> inboundCache = new ConcurrentHashMap<String,TemplateParser>();
 private static final Map<String,Set<String>> reportableFields = new ConcurrentHashMap<String,Set<String>>();

 protected String accountName = "";
 /** The data depots of the account, by depot name, each with the map names of its log fields. */
 protected HashMap<String,Set<String>> depots = new HashMap<String,Set<String>>();
 /** Write the template back after reading (set when reading changed it). */
 public boolean saveTemplate = false;
 /** Reportable fields were met while reading and are to be saved. */
 protected boolean saveReportableFields = false;
 private final Set<String> pendingReportable = new LinkedHashSet<String>();
 private boolean loadComments = true;

 public boolean loadComments()
 {
  return loadComments;
 }

 public void setLoadComments(boolean loadComments)
 {
  this.loadComments = loadComments;
 }

 public String getAccountName()
 {
  return accountName;
 }

 /** A SUBSTRING of the old form (its parts separated by commas) is taken as the JSON reader takes it. */
 protected static String attributeValue(String key, String value)
 {
  return ("SUBSTRING".equals(key) && value.indexOf(31) == -1) ? com.norsalor.bridgegate.util.TextUtil.replaceForAttribs(value) : value;
 }

 /** Keeps a parsed inbound template for later reads of the same file. */
 public static void cacheTemplate(String templateFile, TemplateParser parser)
 {
  if (templateFile != null && parser != null)
   inboundCache.put(templateFile, parser);
 }

 /** A copy of the cached parser of the inbound template, or null when it is not cached. */
 public static <T extends TemplateParser> T getInputTemplateParser(String templateFile)
 {
  TemplateParser p = (templateFile == null) ? null : inboundCache.get(templateFile);
  if (p == null)
   return null;
  try
  {
   return (T) p.clone();
  }
  catch (CloneNotSupportedException e)
  {
   throw new IllegalStateException(e);
  }
 }

 public static void removeInboundFromCache(String templateFile)
 {
  if (templateFile != null)
   inboundCache.remove(templateFile);
 }

 /** The map names of the reportable fields known for an account. */
 public static Set<String> getReportableFields(String account)
 {
  Set<String> s = reportableFields.get(account == null ? "" : account);
  return (s == null) ? new LinkedHashSet<String>() : new LinkedHashSet<String>(s);
 }

 /**
  * Notes a reportable field of the template so it is registered for the account's tracking
  * reports when the template has been read.
  */
 public void migrateReportableFields(Field field) throws BridgeGateException
 {
  if (field == null || field.getMapName() == null)
   return;
  pendingReportable.add(field.getMapName());
  saveReportableFields = true;
 }

 /** Registers the reportable fields noted while reading with the account. */
 public void saveReportableFields()
 {
  String account = (accountName == null) ? "" : accountName;
  reportableFields.computeIfAbsent(account, k -> java.util.Collections.synchronizedSet(new LinkedHashSet<String>()))
    .addAll(pendingReportable);
  Log.debug(getClass(), "Reportable fields of account " + account + ": " + pendingReportable);
  pendingReportable.clear();
  saveReportableFields = false;
 }

 /**
  * Puts a log field into the data depot it names (DATA_DEPOT, else the account's default depot).
  */
 public void reconcileDataDepots(Field field)
 {
  if (field == null || field.getMapName() == null)
   return;
  Object depot = field.getTemplateAttribs().get("DATA_DEPOT");
  String depotName = (depot == null) ? "DEFAULT" : depot.toString();
  depots.computeIfAbsent(depotName, k -> new LinkedHashSet<String>()).add(field.getMapName());
 }

 /** Hands the value of a log field to the record of each data depot the field was put into. */
 public void addDepotValue(String transactionId, String outboundId, Field field, String value)
 {
  for (Map.Entry<String,Set<String>> e : depots.entrySet())
  {
   DataDepot d = e.getValue().contains(field.getMapName()) ? DataDepotPersister.getInstance().getDataDepotByName(accountName, e.getKey()) : null;
   if (d != null)
    DataDepotPersister.getInstance().addRecordValue(transactionId, outboundId, d, field.getMapName(), value);
  }
 }

 /** A copy of this parser; the readers copy what a run must not share. */
 @Override
 protected Object clone() throws CloneNotSupportedException
 {
  return super.clone();
 }
}

package com.norsalor.bridgegate;

import com.norsalor.util.log.Log;

/**
 * Gives a data handler's records one at a time: the stream cut by the handler at the inbound
 * template's record delimiter (LINEDELIMITER; CRLF and CR spelled out by the handler). Its size is
 * the stream's size in bytes when known, for the progress shown.
 */
public class DataCollector
{
 private final DataHandlerBase handler;
 private long size;

 public DataCollector(DataHandlerBase handler)
 {
  this.handler = handler;
 }

 /** The next record; null at the end of the data. */
 public Object getNext(TranslatorInfo translatorInfo) throws Exception
 {
  Object d = translatorInfo.getTemplateHeader().get("LINEDELIMITER");
  String record = handler.getNextString((d == null) ? null : d.toString());
  if (record == null)
   Log.debug(getClass(), "End of the inbound data");
  return record;
 }

 public long getSize()
 {
  return size;
 }

 public void setSize(long size)
 {
  this.size = size;
 }
}

package com.norsalor.bridgegate.aggregator;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.bridgegate.sort.LoopSortValue;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Collects the output of an outbound template. The loop processor writes each record into the
 * aggregate buffer; getAggregateData() moves what the buffer holds to the current output file (when
 * one is set) in the template's encoding and keeps it in memory too, so the whole output of the run
 * can be read back. A new output file takes over at once when setOutFileName says so, else when
 * outputFileChanged() is called.
 */
public class OutDataAggregator
{
 private final IDataType dataType;
 private final StatusContainer statusContainer;
 private final String wfItemId;
 private final String charsetName;
 private final StringBuffer aggregateSB = new StringBuffer();
 private final StringBuffer aggregateData = new StringBuffer();
 private LoopSortValue rootLSV;
 private String outFileName;
 private String nextOutFileName;
 private boolean header;

 public OutDataAggregator(IDataType dataType, HashMap templateHeader, StatusContainer statusContainer,
   WFSession wfSession, String wfItemId, String charsetName)
 {
  this.dataType = dataType;
  this.statusContainer = statusContainer;
  this.wfItemId = wfItemId;
  this.charsetName = (charsetName == null || charsetName.length() == 0) ? "UTF-8" : charsetName;
 }

 public IDataType getDataType()
 {
  return dataType;
 }

 /** The buffer the loop processor writes the records of the current step into. */
 public StringBuffer getAggregateSB()
 {
  return aggregateSB;
 }

 /** Drops what the current step wrote and not yet handed on. */
 public void resetAggregateSB()
 {
  aggregateSB.setLength(0);
 }

 public void setHeader(boolean header)
 {
  this.header = header;
 }

 public boolean isHeader()
 {
  return header;
 }

 public LoopSortValue getRootLSV()
 {
  return rootLSV;
 }

 public void setRootLSV(LoopSortValue rootLSV)
 {
  this.rootLSV = rootLSV;
 }

 public String getOutFileName()
 {
  return outFileName;
 }

 /**
  * Hands the records written since the last call on to the output file and returns all the data
  * written to the output so far.
  */
 public synchronized StringBuffer getAggregateData() throws BridgeGateException
 {
  if (aggregateSB.length() > 0)
  {
   String chunk = aggregateSB.toString();
   aggregateSB.setLength(0);
   writeToFile(chunk);
   aggregateData.append(chunk);
  }
  header = false;
  return aggregateData;
 }

 private void writeToFile(String chunk) throws BridgeGateException
 {
  if (outFileName == null)
   return;
  File f = new File(outFileName);
  if (f.getParentFile() != null)
   f.getParentFile().mkdirs();
  try (OutputStream os = new FileOutputStream(f, true))
  {
   os.write(chunk.getBytes(Charset.forName(charsetName)));
  }
  catch (IOException e)
  {
   Log.exception(getClass(), e);
   if (statusContainer != null)
    statusContainer.addProcessingError("Output file " + outFileName + " not written: " + e.getMessage());
   throw new BridgeGateException(e.getMessage());
  }
 }

 /**
  * Names the file the output goes to. With changeNow the data pending so far goes to the old
  * file (when flush is set, else it moves along to the new one) and the new file takes over;
  * without, the new file takes over at the next outputFileChanged().
  */
 public synchronized void setOutFileName(String fileName, boolean flush, boolean changeNow) throws BridgeGateException
 {
  if (changeNow || outFileName == null)
  {
   if (flush)
    getAggregateData();
   switchTo(fileName);
  }
  else
   nextOutFileName = fileName;
 }

 /** The data pending goes to the current file, then the file named last takes over. */
 public synchronized void outputFileChanged() throws BridgeGateException
 {
  getAggregateData();
  if (nextOutFileName != null)
  {
   switchTo(nextOutFileName);
   nextOutFileName = null;
  }
 }

 private void switchTo(String fileName)
 {
  if (fileName != null && !fileName.equals(outFileName))
   aggregateData.setLength(0);
  outFileName = fileName;
  Log.debug(getClass(), "Output of " + wfItemId + " goes to " + fileName);
 }

 /** Drops all output not yet handed on and what was kept of the run. */
 public synchronized void clear() throws BridgeGateException
 {
  aggregateSB.setLength(0);
  aggregateData.setLength(0);
  nextOutFileName = null;
  header = false;
 }
}

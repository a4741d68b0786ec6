package com.norsalor.bridgegate;

import com.norsalor.bridgegate.parser.Parser;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.charset.CustomCharMapping;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads inbound data in a thread of its own: the stream is cut into records (getNextString, into
 * a buffer read in pieces of bufferSize characters), the subclass's run parses each record with
 * its parser into a relation and builds the relation trees, and queues each finished tree
 * (queueOutRecord). The outbound side takes the queued trees (getNextRelation, processRelations)
 * and writes each with the outbound templates of the translation (createOutRecord) while the
 * reading goes on. The stream is read in the character set hint (the default encoding when
 * none), its bytes first mapped by the custom character mapping when there is one.
 */
public abstract class DataHandlerBase extends Thread implements IDataHandler
{
 private static final long serialVersionUID = 1L;
 protected static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

 protected BufferedInputStream stream;
 protected String hint;
 protected CustomCharMapping ccm;
 protected Reader inReader;

 /** The data read and not yet cut into records from bufferPointer on. */
 protected StringBuffer streamBuffer = new StringBuffer();
 protected int bufferPointer = 0;
 /** Where the last record delimiter was found; -1 when the buffer must be read further. */
 protected int newPointer = -1;
 protected int bufferSize = DEFAULT_BUFFER_SIZE;
 protected boolean endOfStream;
 protected boolean delimiterfound;

 protected Parser parser;
 protected WFSession wfSession;
 protected Relation parentRelation = new Relation();
 protected DataCollector dataCollector = new DataCollector(this);
 protected Object oRecord;
 protected long relationCount;
 protected long parserControlRelationCount;
 protected int displayCntr = 21;
 protected long displayCurrentProcessedSize;
 protected boolean returnStatus = true;
 protected BridgeGateException bge;
 protected volatile boolean keepRunning = true;
 protected Boolean largeTranslateOption = Boolean.FALSE;
 /** Child records of the trees not known complete yet (large translations). */
 protected Set<Record> missingRecords = new HashSet<Record>();

 private final LinkedBlockingQueue<RelationQueueElement> queue = new LinkedBlockingQueue<RelationQueueElement>();
 private volatile boolean processingEnded;
 private final Map<Object,StringBuilder> outputs = new LinkedHashMap<Object,StringBuilder>();
 private final List<Relation> completedRelations = new ArrayList<Relation>();

 protected DataHandlerBase()
 {
  setDaemon(true);
  // an error the reading does not catch itself ends it too, and is reported as its exception
  setUncaughtExceptionHandler((t, e) -> {
   bge = (e instanceof BridgeGateException) ? (BridgeGateException) e : new BridgeGateException(e.getMessage(), e);
   endProcessing();
  });
 }

 public DataHandlerBase(BufferedInputStream stream, String hint, CustomCharMapping ccm)
 {
  this();
  this.stream = stream;
  this.hint = hint;
  this.ccm = ccm;
  try
  {
   dataCollector.setSize(stream.available());
  }
  catch (IOException e)
  {
   Log.debug(getClass(), "Size of the inbound data unknown", e);
  }
 }

 /** The next record of the data cut at the line delimiter (CRLF, CR or the delimiter itself); null at the end. */
 public abstract String getNextString(String lineDelimiter) throws Exception;

 /** Takes the queued trees of dht and writes them; gives the last element taken. */
 protected abstract RelationQueueElement processRelations(Translator translator, IDataHandler dht) throws Exception, BridgeGateException;

 /**
  * Reads the data with the translator's template for the workflow item wfItemId of the session:
  * the reading thread starts, the queued trees can be taken as it goes.
  */
 public void startProcessing(Translator translator, WFSession session, String wfItemId)
 {
  this.wfSession = session;
  parser.setTranslator(translator);
  parser.setWfSession(session);
  parser.setWfItemId(wfItemId);
  start();
 }

 /**
  * Takes and writes the queued trees until the reading ends (in the calling thread, while the
  * handler's thread reads); an error that ended the reading is thrown then.
  */
 public void processQueuedRelations() throws Exception
 {
  processRelations(getTranslator(), this);
  join();
  if (bge != null)
   throw bge;
 }

 protected void initInReader() throws IOException
 {
  if (inReader != null)
   return;
  String enc = (hint == null || hint.length() == 0) ? BridgeGateController.getDefaultEncoding() : hint;
  inReader = new InputStreamReader(stream, Charset.isSupported(enc) ? Charset.forName(enc) : Charset.defaultCharset());
 }

 /**
  * Drops the part of the buffer already cut into records and reads up to size more characters;
  * a read that finds no more data marks the end of the stream.
  */
 protected void bufferData(int size) throws IOException
 {
  streamBuffer.delete(0, Math.min(bufferPointer, streamBuffer.length()));
  bufferPointer = 0;
  char[] buf = new char[size];
  int n = inReader.read(buf, 0, size);
  if (n == -1)
  {
   endOfStream = true;
   return;
  }
  String s = new String(buf, 0, n);
  if (ccm != null)
   s = new String(ccm.translate(s.getBytes(Charset.forName(charsetName()))), Charset.forName(charsetName()));
  streamBuffer.append(s);
 }

 private String charsetName()
 {
  return (hint == null || hint.length() == 0 || !Charset.isSupported(hint)) ? Charset.defaultCharset().name() : hint;
 }

 public Parser getParser()
 {
  return parser;
 }

 public Translator getTranslator()
 {
  return parser.getTranslator();
 }

 public TranslatorInfo getTranslatorInfo()
 {
  return parser.getTranslatorInfo();
 }

 public String getWfItemId()
 {
  return parser.getWfItemId();
 }

 public WFSession getWfSession()
 {
  return wfSession;
 }

 public boolean isLargeTranslateOption()
 {
  return Boolean.TRUE.equals(largeTranslateOption);
 }

 public void setLargeTranslateOption(Boolean largeTranslateOption)
 {
  this.largeTranslateOption = largeTranslateOption;
 }

 /** Whether the data is read as a large translation (trees handed on before they are complete). */
 public boolean isLargeTranslate()
 {
  return wfSession != null && wfSession.getWorkflow() != null && wfSession.getWorkflow().isForceLargeTranslateOption();
 }

 public BridgeGateException getException()
 {
  return bge;
 }

 public boolean getReturnStatus()
 {
  return returnStatus;
 }

 /** Queues a finished tree (its root) for the outbound side. */
 protected void queueOutRecord(Relation root, WFSession session, TranslatorInfo translatorInfo)
 {
  if (root == null)
   return;
  relationCount++;
  queue.add(new RelationQueueElement(root, translatorInfo));
 }

 /** The reading ended: the outbound side takes what is queued and then stops waiting. */
 protected void endProcessing()
 {
  processingEnded = true;
  keepRunning = false;
 }

 @Override
 public RelationQueueElement getNextRelation()
 {
  try
  {
   while (true)
   {
    RelationQueueElement e = queue.poll(100, TimeUnit.MILLISECONDS);
    if (e != null)
     return e;
    if ((processingEnded || !isAlive()) && queue.isEmpty())
     return null;
   }
  }
  catch (InterruptedException e)
  {
   Thread.currentThread().interrupt();
   return null;
  }
 }

 /**
  * Writes the tree with each outbound template of the translation, adding to its output; without
  * outbound templates the tree is kept as read (getCompletedRelations).
  */
 protected void createOutRecord(Relation root, TranslatorInfo translatorInfo)
 {
  if (root == null)
   return;
  List<OutputTemplateJSONParser> outs = translatorInfo.getOutTemplateParsers();
  if (outs.isEmpty())
  {
   synchronized (completedRelations)
   {
    if (!completedRelations.contains(root))
     completedRelations.add(root);
   }
   return;
  }
  for (OutputTemplateJSONParser ot : outs)
  {
   OutboundLoopProcessor olp = new OutboundLoopProcessor();
   olp.setWfSession(wfSession);
   olp.setTemplateHeader(ot.getTemplateHeader());
   olp.init();
   olp.preprocessLoop(root, ot.getBody());
   olp.processLoop(root, ot.getBody(), true, null);
   synchronized (outputs)
   {
    StringBuilder sb = outputs.get(ot);
    if (sb == null)
     outputs.put(ot, sb = new StringBuilder());
    sb.append(olp.getOutput());
   }
  }
 }

 /** What the trees written so far gave with the outbound template. */
 public String getOutput(OutputTemplateJSONParser outTemplate)
 {
  synchronized (outputs)
  {
   StringBuilder sb = outputs.get(outTemplate);
   return (sb == null) ? "" : sb.toString();
  }
 }

 /** The trees taken when the translation has no outbound template. */
 public List<Relation> getCompletedRelations()
 {
  synchronized (completedRelations)
  {
   return new ArrayList<Relation>(completedRelations);
  }
 }

 /**
  * In a large translation, the child records of the master's record other than the one now read
  * are complete once a later record comes: their children are marked loaded.
  */
 protected void addFullyLoadedChildren(Record masterRecord, Relation master, Record relationRecord)
 {
  for (Record child : masterRecord.getRecordList())
  {
   if (child != relationRecord && !missingRecords.contains(child))
    master.setChildFullyLoaded(child.getRecordType(), true);
  }
  missingRecords.add(relationRecord);
  master.setChildFullyLoaded(relationRecord.getRecordType(), false);
 }
}

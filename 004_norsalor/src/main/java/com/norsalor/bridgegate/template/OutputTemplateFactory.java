/*
 * Hands out OutputTemplateJSONParser instances for workflow output, preferring ones prebuilt by a
 * background OutputTemplateFactoryCache thread over building them on demand. Prebuilt parsers are
 * grouped per template cache key in bounded queues kept in a shared static map. The first request
 * for a key only starts the loader and still builds its own parser. refreshCache and
 * removeFromQueue change that map under the same lock that guards queue creation.
 */
package com.norsalor.bridgegate.template;

import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutputTemplateJSONParser;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class OutputTemplateFactory {
  
  private static ConcurrentHashMap<String, ArrayBlockingQueue<OutputTemplateJSONParser>> queueJson=new ConcurrentHashMap<String, ArrayBlockingQueue<OutputTemplateJSONParser>>();
  private static ConcurrentLinkedQueue<OutputTemplateFactoryCache> cache=new ConcurrentLinkedQueue<OutputTemplateFactoryCache>();

  /**
   * Returns the existing queue for the key, or null. When none exists and max exceeds 1, it
   * creates a queue of that capacity, registers and starts a loader thread, and still returns
   * null. The second lookup inside the lock stops two racing callers from both creating one. With
   * max of 0 or 1, no queue is ever made.
   */
  private static ArrayBlockingQueue<OutputTemplateJSONParser> getQueue(String key,  int max,OutboundTemplate outboundTemplate){
    ArrayBlockingQueue<OutputTemplateJSONParser> q=queueJson.get(key);
    if(q!=null)
      return q;
    if(max>1) {
      synchronized(queueJson) {
        Object o=queueJson.get(key);
        if(o!=null)
          return null;
        ArrayBlockingQueue<OutputTemplateJSONParser> abq=new ArrayBlockingQueue<OutputTemplateJSONParser>(max);
        queueJson.put(key,abq);
        OutputTemplateFactoryCache ldr=new OutputTemplateFactoryCache(abq,outboundTemplate);
        cache.add(ldr);
        ldr.start();
        return null;
      }
    }
    return null;
  }
  public static OutputTemplateJSONParser get(String wfItemId,OutboundTemplate  outboundTemplate,StatusContainer  statusContainer,WFSession sess) {
    OutputTemplateJSONParser outXMLP=null;
    try {
      String key=OutputTemplateJSONParser.getCacheKey(outboundTemplate);
      ArrayBlockingQueue<OutputTemplateJSONParser> q=getQueue(key,sess.getHighVolumeTransactionMax(),outboundTemplate);
      if(q!=null) {
        // Waits at most 50 ms for a prebuilt parser; if the queue is still empty, a parser is
        // built instead.
        outXMLP=q.poll(50,TimeUnit.MILLISECONDS);
      }
    }catch(Throwable e) {
      // Any failure while fetching is logged and treated as a miss, so the caller still gets a
      // parser.
      Log.exception(OutputTemplateFactory.class,e);
    }
    if(outXMLP==null) {
      outXMLP=new OutputTemplateJSONParser(wfItemId, outboundTemplate, statusContainer, sess,false);
    }else {
      // Pooled parsers are built with null request arguments, so the work item, status container
      // and session are attached here.
      outXMLP.initCache(wfItemId, outboundTemplate, statusContainer, sess);
    }
    return outXMLP;
  }

  public static void refreshCache() {
    synchronized(queueJson) {
      Iterator<OutputTemplateFactoryCache> itr=cache.iterator();
      while(itr.hasNext()) {
        OutputTemplateFactoryCache c=itr.next();
        // Every loader is stopped before clearing, so the next get for each key starts a fresh
        // queue and loader.
        c.shutdown();
      }
      cache.clear();
      queueJson.clear();
    }
  }
  
  public static void removeFromQueue(String key) {
    synchronized(queueJson) {
      // Removes only the map entry; the next get for the key creates a new queue and starts
      // another loader.
      queueJson.remove(key);
    }
  }


}

/*
 * Background daemon thread that keeps one bounded queue topped up with parsers built from its own
 * clone of an outbound template. run blocks in put whenever the queue is full. shutdown clears the
 * running flag and takes one element, so a blocked put can return and the loop can end.
 */
package com.norsalor.bridgegate.template;

import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutputTemplateJSONParser;
import com.norsalor.util.log.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class OutputTemplateFactoryCache extends Thread{

  private ArrayBlockingQueue<OutputTemplateJSONParser> queue=null;
  private OutboundTemplate outboundTemplate=null;
  private boolean keepRunning=true;
  public OutputTemplateFactoryCache(ArrayBlockingQueue<OutputTemplateJSONParser> abq,OutboundTemplate outtemp) {
    setDaemon(true);
    // On a fresh queue, remainingCapacity equals its capacity, so the thread name records the pool
    // size and the template file name.
    setName("OutputTemplateFactoryCache-"+abq.remainingCapacity()+"-"+outtemp.getTemplateFileName());
    queue=abq;
    outboundTemplate=(OutboundTemplate) outtemp.clone();
  }

  public void run() {
    while(keepRunning) {
      try {
        // The request-specific arguments are null here; OutputTemplateFactory fills them in
        // through initCache when it hands the parser out.
        queue.put(new OutputTemplateJSONParser(null,outboundTemplate,null,null,false));
      }catch (Exception e) {
        Log.exception(this.getClass(),e);
      }
    }
  }
  public void shutdown() {
    try {

      keepRunning=false;
      queue.poll(50,TimeUnit.MILLISECONDS);
      queue=null;
    }catch(Exception e) {

    }
  }

}

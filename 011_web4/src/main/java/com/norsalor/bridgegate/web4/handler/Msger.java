/*
 * Collects user-facing problem, informative and warning messages in three lists, and logs a
 * separate text for each under a logger named for the calling class. Each ERR, INFO or WARN call
 * creates its list on first use as a synchronized list, then passes it through
 * suppressMsgDuplicates, which appends the new message and rebuilds the list without repeats. The
 * lists stay null until their first message arrives.
 */
package com.norsalor.bridgegate.web4.handler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class Msger implements Serializable {

    public List<String> problems = null;
    public List<String> informatives = null;
    public List<String> warnings = null;


    public List<String> getProblems() {
        return problems;
    }


    public List<String> getInformatives() {
        return informatives;
    }


    public List<String> getWarnings() {
        return warnings;
    }

    private Logger logger;
    /**
     * The callLevel argument changes nothing, because frame index 2 is always read. Frame 0 is
     * this method, frame 1 is ERR, INFO or WARN, and frame 2 is their caller, whose class names
     * the logger; if the lookup throws, Msger's own name is used.
     */
    protected void initLogId( int callLevel ){
        //  determine who called this method by:
        if( callLevel == -1 ){
            //  default
            callLevel = 2;
        }
        String clazz = null;
        try{
            Throwable stack = new Throwable();
            stack.fillInStackTrace();
            clazz = stack.getStackTrace()[2].getClassName();
        } catch( Exception ignore ){}

        if( clazz == null ){
            clazz = Msger.class.getName();
        }
        logger = Logger.getLogger( clazz );
    }

    /**
     * The println text goes only to the log, at error level, while problem is what gets stored.
     * Any exception is swallowed, so reporting never throws to the caller.
     */
    public void ERR(String problem, String println) {
        try {
            initLogId( 2 );
            if(println!=null)
                logger.error( println );

            if (this.problems == null) {
                this.problems = Collections.synchronizedList(new ArrayList<String>(1));
            }
            this.problems = suppressMsgDuplicates( this.problems, problem );

        } catch (Exception e) {

        }
    }

    /**
     * Logs at debug level, so the println text is hidden unless debug logging is on for the
     * calling class.
     */
    public void INFO(String info, String println) {
        try {
            initLogId( 2 );
            if(println!=null)
                logger.debug( println );

            if (this.informatives == null) {
                this.informatives = Collections.synchronizedList(new ArrayList<String>(1));
            }
            this.informatives = suppressMsgDuplicates( this.informatives, info );

        } catch (Exception e) {

        }

    }

    public void WARN(String warn, String println) {
        try {
            initLogId( 2 );
            if(println!=null)
                logger.warn( println );

            if (this.warnings == null) {
                this.warnings = Collections.synchronizedList(new ArrayList<String>(1));
            }

            this.warnings = suppressMsgDuplicates( this.warnings, warn );

        } catch (Exception e) {

        }

    }

    /**
     * Each clear call needs its list to exist, meaning at least one message of that kind; clearing
     * a list that is still null throws NullPointerException.
     */
    public void clearAllLists() {
        informatives.clear();
        warnings.clear();
        problems.clear();
    }

    public void clearProblems(){
        problems.clear();
    }
    
    public void clearInformatives(){
        informatives.clear();
    }
    
    public void clearWarnings(){
        warnings.clear();
    }
    
    /**
     * Keeps the first occurrence of each message in order, so ["A","B"] plus "A" stays ["A","B"].
     * A license-expiry message is moved to the front and every older one is dropped, so
     * ["A","...expire in 5 days"] plus "...in 4 days" becomes ["...in 4 days","A"]. The list is
     * refilled in place, and null comes back as null.
     */
    protected List<String> suppressMsgDuplicates( List<String> lst, final String newMessage ){
        if( lst != null ){
            synchronized( this ){
                //  add incoming
                lst.add( newMessage );
                //  trim list
                Set<String> set = new HashSet<String>();

                List<String> tmpLst = new ArrayList<String>(1);
                //  seed it
                if( newMessage.startsWith(
                        "The BridgeGate Server license will expire in") ) {
                    tmpLst.add(newMessage);
                }

                for(String str: lst){
                    try{
                        if( set.add(str) &&
                            (
                                //  1. add everything except regular lic string...
                                !newMessage.startsWith("The BridgeGate Server license will expire in") ||

                                // --------------------------------------------------------------------
                                //  2. ...except if it's the very first one, which we add above
                                // --------------------------------------------------------------------
                                (
                                    newMessage.startsWith("The BridgeGate Server license will expire in") &&
                                    !str.startsWith("The BridgeGate Server license will expire in")
                                )
                            )
                        ) {
                            tmpLst.add(str);
                        }
                    } catch (Exception e) {
                        //  do nothing
                    }
                }
                //  reload
                lst.clear();
                lst.addAll(tmpLst);
            }
        }
        return lst;
    }

}

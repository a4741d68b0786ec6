/*
 * Wraps a COM MSMQ message reached through a J-Interop dispatch. Callers fill it from string
 * parameters and a body, then send it to a queue with or without a transaction, and getProperties
 * reads its fields back as a map. Two static name lists and one local list in setProperties decide
 * which fields are written, as what type, and which are read.
 */
package com.norsalor.bridgegate.adapter.msmq;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJITypeInfo;

public class MSMQMessage extends MSMQDispatch {

    Map<String, Object> startupProperties;

    /**
     * Wraps an existing dispatch instead of asking the session manager for a new COM object.
     */
    MSMQMessage(String id, IJIDispatch dispatch) {
        super(id, dispatch);
    }

    public MSMQMessage(String id, MSMQSessionManager sessionMgr) throws BridgeGateException {
        super(id, sessionMgr.getIDispatch("MSMQ.MSMQMessage"));
    }

    /**
     * The bytes stored under body depend on the charset: "é" is two bytes in UTF-8 but one in
     * ISO-8859-1. An unknown charset name throws UnsupportedEncodingException before anything is
     * written.
     */
    public void setBody(String body, String encoding) throws UnsupportedEncodingException, BridgeGateException {
        byte[] bb = body.getBytes(encoding);
        Byte[] o = ArrayUtils.toObject(bb);
        JIArray jia = new JIArray(o);
        put("body", new JIVariant(jia));
    }

    /**
     * Blanks each name by writing an empty variant straight to the dispatch. A failure is logged
     * at info level and the loop goes on, so the other names are still cleared; an empty
     * collection does nothing.
     */
    public void reset(Collection<String> properties) {
        for (String property : properties) {
            try {
                getDispatch().put(property, JIVariant.EMPTY());
            } catch (JIException e) {
                Log.info(getId(), getClass(), "Could not reset property " + property + "\n" + e.getLocalizedMessage());
            }
        }
    }

    public void send(MSMQQueue queue) throws BridgeGateException {
        send(queue, null);
    }

    /**
     * Passes the queue dispatch to the COM Send method, plus the transaction dispatch when one is
     * given. J-Interop failures, including one from addRef, become BridgeGateException with the
     * original as cause.
     */
    public void send(MSMQQueue queue, MSMQTransaction transaction) throws BridgeGateException {
        try {
            queue.getDispatch().addRef(); // extra reference on the queue dispatch before sending
            if (transaction != null) {
                callProc("Send", new Object[]{queue.getDispatch(), transaction.getDispatch()});
            } else {
                callProc("Send", new Object[]{queue.getDispatch()});
            }
        } catch (JIException e) {
            throw new BridgeGateException(e.getMessage(), e);
        }
    }

    /**
     * A listed value is written as an Integer only when TextUtil.isIntegralNumeric accepts it;
     * otherwise that name is skipped.
     */
    private static final List<String> integerValues = ImmutableList.of(
            "ACK",
            "APPSPECIFIC",
            "AUTHLEVEL",
            "DELIVERY",
            "JOURNAL",
            "MAXTIMETOREACHQUEUE",
            "MAXTIMETORECEIVE",
            "MSGCLASS",
            "PRIVLEVEL",
            "SIGNATURE",
            "TRACE",
            "PRIORITY",
            "HASHALGORITHM");

    /**
     * Names absent from the map are left untouched. SIGNATURE is in both the integer list and the
     * variant list, so a value such as "5" is first put as Integer 5 and then put again as the
     * string variant "5" by the last pass.
     */
    public void setProperties(Map<String, String> parameterMap) throws BridgeGateException {
        for (String prop : integerValues) {
            String value = parameterMap.get(prop);
            if (value != null && TextUtil.isIntegralNumeric(value)) {
                put(prop, new Object[]{Integer.valueOf(value)});
            }
        }

        List<String> arrayByteValues = ImmutableList.of(
                "CORRELATIONID");

        for (String prop : arrayByteValues) {
            String value = parameterMap.get(prop);
            if (value != null) {
                // getBytes() without a charset uses the platform default, unlike setBody, which
                // takes an explicit encoding.
                put(prop, new JIVariant(new JIArray(value.getBytes())));
            }
        }

        List<String> jiVariantValues = ImmutableList.of(
                "SIGNATURE");
        for (String prop : jiVariantValues) {
            String value = parameterMap.get(prop);
            if (value != null) {
                put(prop, new JIVariant(value));
            }
        }
    }

    private static ImmutableMap<String, String> bridgegateToMicrsoft = new ImmutableMap.Builder<String, String>()
            .put("SENTTIME", "senttime")
            .put("ARRIVEDTIME", "arrivedtime")
            .put("LABEL", "label")
            .put("BODY", "body")
            .build();

    /**
     * Holds CORRELATIONID but not HASHALGORITHM, so the names read back differ from those
     * setProperties writes.
     */
    private static ImmutableList<String> properties = new ImmutableList.Builder<String>()
            .add("ACK")
            .add("APPSPECIFIC")
            .add("AUTHLEVEL")
            .add("DELIVERY")
            .add("JOURNAL")
            .add("MAXTIMETORECEIVE")
            .add("MAXTIMETOREACHQUEUE")
            .add("MSGCLASS")
            .add("PRIVLEVEL")
            .add("SIGNATURE")
            .add("TRACE")
            .add("PRIORITY")
            .add("CORRELATIONID")
            .build();


    /**
     * Yields seventeen entries. The four mapped fields are read under their lower-case names but
     * keyed in upper case, then the thirteen listed names are read under their own spelling. All
     * keys are distinct, as ImmutableMap.Builder requires.
     */
    public Map<String, Object> getProperties() throws BridgeGateException {
        final ImmutableMap.Builder<String, Object> builder = new ImmutableMap.Builder<String, Object>();
        for (String property : bridgegateToMicrsoft.keySet()) {
            builder.put(property, getProperty(bridgegateToMicrsoft.get(property)));
        }

        for (String property : properties) {
            builder.put(property, getProperty(property));
        }
        return builder.build();
    }


    /**
     * True only when the first member name in the dispatch's type information is exactly "Body".
     * Any J-Interop error is logged as a warning, with the stack at debug level, and yields false.
     */
    public boolean hasBody() {
        boolean retVal = false;
        try {
            IJITypeInfo typeInfo = getDispatch().getTypeInfo(0);
            Object names[] = typeInfo.getNames(0, 1);
            JIString[] ary = (JIString[]) ((JIArray) names[0]).getArrayInstance();
            if (ary[0].getString() != null && ary[0].getString().equals("Body")) {
                retVal = true;
            }
        } catch (JIException e) {
            Log.warn(getId(), getClass(), "Could not check body of message: " + e.getMessage());
            Log.debug(getId(), getClass(), e);
        }
        return retVal;
    }

}

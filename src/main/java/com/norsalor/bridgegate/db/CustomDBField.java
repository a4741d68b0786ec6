package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.plugin.Plugin;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A field of an outbound template whose value comes from a database: its query, the connection
 * (a predefined connection or its own attributes), an optional sequence, and the template fields
 * passed in (IN_ARG) and filled (OUT_ARG).
 */
public class CustomDBField extends Plugin {
	private static final long serialVersionUID = 1L;

	private HashMap attribs = new HashMap();
	private HashMap connectionAttribs = new HashMap();
	private HashMap sequenceAttribs = new HashMap();
	private ArrayList inboundFieldList = new ArrayList();
	private ArrayList outboundFieldList = new ArrayList();
	private String queryString;

	/** The field's own attributes (NAME, DESCRIPTION, TYPE, IS_CACHEABLE). */
	public void setAttribs(HashMap attribs) {
		this.attribs = attribs == null ? new HashMap() : attribs;
	}

	public HashMap getAttribs() {
		return attribs;
	}

	private String attr(String key) {
		Object v = attribs.get(key);
		return v == null ? null : v.toString();
	}

	public String getName() {
		return attr("NAME");
	}

	public String getDescription() {
		return attr("DESCRIPTION");
	}

	public String getType() {
		return attr("TYPE");
	}

	/** True when the attribute IS_CACHEABLE is TRUE: the query result is kept for equal inputs. */
	public boolean isCacheable() {
		return "TRUE".equalsIgnoreCase(attr("IS_CACHEABLE"));
	}

	public HashMap getConnectionAttribs() {
		return connectionAttribs;
	}

	public void setConnectionAttribs(HashMap connectionAttribs) {
		this.connectionAttribs = connectionAttribs == null ? new HashMap() : connectionAttribs;
	}

	public HashMap getSequenceAttribs() {
		return sequenceAttribs;
	}

	public void setSequenceAttribs(HashMap sequenceAttribs) {
		this.sequenceAttribs = sequenceAttribs == null ? new HashMap() : sequenceAttribs;
	}

	public ArrayList getInboundFieldList() {
		return inboundFieldList;
	}

	public void setInboundFieldList(ArrayList inboundFieldList) {
		this.inboundFieldList = inboundFieldList == null ? new ArrayList() : inboundFieldList;
	}

	public ArrayList getOutboundFieldList() {
		return outboundFieldList;
	}

	public void setOutboundFieldList(ArrayList outboundFieldList) {
		this.outboundFieldList = outboundFieldList == null ? new ArrayList() : outboundFieldList;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	@Override
	public String toString() {
		return getName();
	}
}

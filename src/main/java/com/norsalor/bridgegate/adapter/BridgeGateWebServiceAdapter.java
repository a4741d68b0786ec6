package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.services.ws.BGWebServiceRequest;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.apache.axiom.om.OMElement;

/**
 * The adapter of a workflow published as a web service: the call held for it gives the workflow
 * the request body (or the saved request file), and a send data writing to it answers the
 * caller.
 */
public class BridgeGateWebServiceAdapter extends ServiceAdapterBase {

	private static final long serialVersionUID = 1L;

	private transient BGWebServiceRequest holdRequest = null;

	public String getAdapterType() {
		return "BridgeGateWebService";
	}

	public void setHoldRequest(BGWebServiceRequest request) {
		this.holdRequest = request;
	}

	public BGWebServiceRequest getHoldRequest() {
		return holdRequest;
	}

	/**
	 * The request: the first element of the SOAP body as XML text, archived or not (the saved
	 * request file, BGWSA_RQST_TMP_FILE, holds the whole envelope), else that file.
	 */
	@Override
	public DataStream readDataFromAdapter() throws Exception {
		if (holdRequest != null) {
			for (Map.Entry<String, String> e : holdRequest.getRequestInfo().entrySet()) {
				putRequestInfo(e.getKey(), e.getValue());
			}
			String tmp = holdRequest.getRequestInfo().get("BGWSA_RQST_TMP_FILE");
			if (holdRequest.getEnvelope() != null && holdRequest.getEnvelope().getBody() != null) {
				StringBuilder sb = new StringBuilder();
				Iterator it = holdRequest.getEnvelope().getBody().getChildElements();
				if (it.hasNext()) sb.append(((OMElement) it.next()).toString());
				setInboundDataStream(new DataStream(sb, "UTF-8"));
			} else if (tmp != null && new File(tmp).isFile()) {
				setInboundDataStream(new DataStream(new File(tmp)));
			}
			holdRequest = null;
		}
		return super.readDataFromAdapter();
	}
}

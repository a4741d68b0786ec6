package com.norsalor.bridgegate.web4.handler;

import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the messages of one service call: each with the text shown to the
 * user and the text written to the log. Services hand it back in their model
 * (e.g. under "STATUS"), or throw it inside a
 * <code>UserInputValidationException</code>.
 */
public class MsgCollector implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<CollectorBean> errs = Collections.synchronizedList(new ArrayList<CollectorBean>());
	private final List<CollectorBean> infos = Collections.synchronizedList(new ArrayList<CollectorBean>());

	/** One message: the user's text and the log's text. */
	public static class CollectorBean implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String uMsg;
		private final String iMsg;

		public CollectorBean(String uMsg, String iMsg) {
			this.uMsg = uMsg;
			this.iMsg = iMsg;
		}

		/** @return the text shown to the user */
		public String getUMsg() {
			return uMsg;
		}

		/** @return the text written to the log */
		public String getIMsg() {
			return iMsg;
		}
	}

	public void addErr(String uMsg, String iMsg) {
		errs.add(new CollectorBean(uMsg, iMsg));
	}

	public void addInfo(String uMsg, String iMsg) {
		infos.add(new CollectorBean(uMsg, iMsg));
	}

	public List<CollectorBean> getErrs() {
		return new ArrayList<CollectorBean>(errs);
	}

	/**
	 * Writes the log text of every message to the log: errors as errors,
	 * informative messages as info.
	 */
	public void printAll() {
		for (CollectorBean cb : getErrs()) {
			if (cb.getIMsg() != null) {
				Log.error(MsgCollector.class, cb.getIMsg());
			}
		}
		for (CollectorBean cb : new ArrayList<CollectorBean>(infos)) {
			if (cb.getIMsg() != null) {
				Log.info(MsgCollector.class, cb.getIMsg());
			}
		}
	}

	/**
	 * @return the user texts of the <code>CollectorBean</code>s of the list, one a line
	 */
	public static String joinUserMessages(List beans) {
		StringBuilder sb = new StringBuilder();
		if (beans != null) {
			for (Object bean : beans) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(bean instanceof CollectorBean ? ((CollectorBean) bean).getUMsg() : String.valueOf(bean));
			}
		}
		return sb.toString();
	}
}

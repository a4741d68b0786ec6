/*
 * Renders the HTML for each cell of a display tag table of trading partner data. Each row is
 * either a TradingPartnerInfo or a HashMap whose keys are field keys and whose values are lists of
 * flags. init runs before any row and copies the request, the user's permission level, the
 * selected item and the menu action group into fields. The row getters then read
 * getCurrentRowObject and build inputs, radios, checkboxes and textareas. isDisabled maps the
 * permission level to a disabled attribute, and row text placed into the markup goes through
 * escapeMarkup.
 */
package com.norsalor.bridgegate.web4.util;

import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.util.log.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestUtils;

public class TradingPartnerDecorator extends TableDecorator {

	/**
	 * Set in init; getCheckbox reads request parameters from it while the rows are rendered.
	 */
	private HttpServletRequest request;
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";
	/**
	 * Stays null unless init finds MNU_ACTN_GROUP; getNewName looks up its entries.
	 */
	private Map actionsMap = null;
	/**
	 * Permission level taken from the request attribute userperm; isDisabled compares it
	 * case-insensitively with viewOnly and modifyValue.
	 */
	private String userperm = "";
	private String selectedtab = "";
	/**
	 * Compared case-insensitively with each row's toString, so the radio of the matching row is
	 * rendered pre-checked.
	 */
	private String selecteditem = "";

	/**
	 * Builds a selection checkbox whose id and value are both the row's toString, escaped.
	 * Example: row text A&B gives id and value A&amp;B.
	 */
	public String getCheckbox() {
		StringBuffer retVal = new StringBuffer();
		try {
			Boolean selectAllValue = ServletRequestUtils.getBooleanParameter(
					request, "loadTpSelectAll");
			// The box is unchecked only when loadTpSelectAll is present and false. A missing
			// parameter gives null and falls into the checked branch, so by default every row
			// starts selected.
			if (null != selectAllValue && !selectAllValue) {
				retVal.append("<input type=\"checkbox\" id=\""
						+ escapeMarkup(buildCheckboxValue())
						+ "\" class=\"tpName\" name=\"tpName\" value=\""
						+ escapeMarkup(buildCheckboxValue()) + "\" />");
			} else {
				retVal.append("<input type=\"checkbox\" id=\""
						+ escapeMarkup(buildCheckboxValue())
						+ "\" checked=\"checked\" class=\"tpName\" name=\"tpName\" value=\""
						+ escapeMarkup(buildCheckboxValue()) + "\" />");
			}
		} catch (ServletRequestBindingException e) {
			// Nothing has been appended yet when the binding fails, so the cell renders empty.
			e.printStackTrace();
		}
		return retVal.toString();
	}

	/**
	 * Returns the row's toString, or an empty string for a null row; getCheckbox uses it for both
	 * the id and the value.
	 */
	public String buildCheckboxValue() {
		StringBuffer retVal = new StringBuffer();

		String value = "";
		value = ((getCurrentRowObject() != null) ? getCurrentRowObject()
				.toString() : "");

		retVal.append(value);

		return retVal.toString();
	}

	public String getName() {
		return (getCurrentRowObject() != null) ? getCurrentRowObject()
				.toString() : "";
	}

	/**
	 * Returns the row's account field id, or an empty string when the row or the id is null; the
	 * textarea builders use it as the suffix that tells each row's control apart.
	 */
	public String getAccountFieldId() {
		return (getCurrentRowObject() != null && ((TradingPartnerInfo) getCurrentRowObject())
				.getAccountFieldId() != null) ? (((TradingPartnerInfo) getCurrentRowObject())
				.getAccountFieldId()) : "";
	}

	public String getTradingId() {
		return ((getCurrentRowObject() != null) ? getCurrentRowObject()
				.toString() : "");
	}

	/**
	 * Treats the row as a map and returns its last key in iteration order. For a one-entry map
	 * such as {acctNo=[Y, N]} the result is acctNo. With several entries the HashMap order
	 * decides, and it is unspecified.
	 */
	public String getFieldKey() {
		HashMap tpMap = (HashMap) getCurrentRowObject();

		String tpKey = "";
		try {
			Iterator itr = tpMap.keySet().iterator();
			while (itr.hasNext()) {
				tpKey = (String) itr.next();
			}
		} catch (Exception ex) {
			Log.debug(this.getClass(),
					" getFieldKey() " + ex.getMessage());
		}

		return (tpKey != null) ? tpKey : "";
	}

	/**
	 * Renders the key-selection radio with the row's field key as its value. It is disabled for
	 * viewOnly and modifyValue users, and a click calls the page's showHideCloudLinks.
	 */
	public String getTpiKeyAction() {
		String retVal = "";
		if (getCurrentRowObject() != null) {
			retVal = retVal
					.concat("<input type=\"radio\" id=\"tp\" class=\"tp\" "
							+ isDisabled("keyaction")
							+ " name=\"tpkeyradiobtn\" value=\""
							+ escapeMarkup(getTpiFieldKey())
							+ "\" onclick=\"showHideCloudLinks();\" required/>");

		}

		return retVal;

	}

	/**
	 * Returns the bare word disabled, which callers splice into a tag as a boolean attribute.
	 * action, keyaction and searchunique are disabled for viewOnly and modifyValue. values is
	 * disabled only for viewOnly. values-radio and unknown types give an empty string.
	 */
	private String isDisabled(String type) {
		if (null != this.userperm) {
			if ("action".equalsIgnoreCase(type)) {
				if (null != this.userperm
						&& (this.userperm.equalsIgnoreCase("viewOnly") || this.userperm
								.equalsIgnoreCase("modifyValue"))) {
					return "disabled";
				}
			} else if ("keyaction".equalsIgnoreCase(type)) {
				if (null != this.userperm
						&& (this.userperm.equalsIgnoreCase("viewOnly") || this.userperm
								.equalsIgnoreCase("modifyValue"))) {
					return "disabled";
				}
			} else if ("searchunique".equalsIgnoreCase(type)) {
				if (null != this.userperm
						&& (this.userperm.equalsIgnoreCase("viewOnly") || this.userperm
								.equalsIgnoreCase("modifyValue"))) {
					return "disabled";
				}
			} else if ("values".equalsIgnoreCase(type)) {
				if (null != this.userperm
						&& this.userperm.equalsIgnoreCase("viewOnly")) {
					return "disabled";
				}
			} else if ("values-radio".equalsIgnoreCase(type)) {
				if (null != this.userperm
						&& this.userperm.equalsIgnoreCase("viewOnly")) {
					return "";
				}
			}
		}

		return "";
	}

	/**
	 * Gives the same result as isDisabled("values"): disabled for viewOnly only.
	 */
	private String isDisabledForModifyOnly() {
		if (null != this.userperm
				&& this.userperm.equalsIgnoreCase("viewOnly")) {
			return "disabled";
		}

		return "";

	}

	/**
	 * Handles both row shapes: TradingPartnerInfo rows give their field key (empty if null), and
	 * map rows give their last key, as in getFieldKey.
	 */
	public String getTpiFieldKey() {
		String retVal = "";
		if (getCurrentRowObject() instanceof TradingPartnerInfo) {
			retVal = ((getCurrentRowObject() != null && ((TradingPartnerInfo) getCurrentRowObject())
					.getFieldKey() != null) ? ((TradingPartnerInfo) getCurrentRowObject())
					.getFieldKey() : "");
		} else {

			// The cast sits outside the try, so a row that is neither TradingPartnerInfo nor
			// HashMap throws ClassCastException to the caller.
			HashMap tpMap = (HashMap) getCurrentRowObject();

			String tpKey = "";
			try {
				Iterator itr = tpMap.keySet().iterator();
				while (itr.hasNext()) {
					tpKey = (String) itr.next();
				}
			} catch (Exception ex) {
				Log.debug(
						this.getClass(),
						" getTpiFieldKeyROArea() " + ex.getMessage());

			}
			retVal = (tpKey != null) ? tpKey : "";
		}
		return retVal;
	}

	/**
	 * Shows the row's value in a text box that is always disabled and greyed out.
	 */
	public String getTpiEditableFieldValue() {
		String retVal = "";

		if (getCurrentRowObject() != null) {
			retVal = retVal
					.concat("<input type=\"text\" value=\""
							+ escapeMarkup(getTpiFieldValue())
							+ "\"  disabled=\"true\" id=\"tpKeyValue\" class=\"tpClass\" name=\"tpKeyValue\"  style=\"background:#BEBEBE\" />");
		}

		return retVal;
	}

	/**
	 * TradingPartnerInfo rows give their field value. Map rows give the map's last key, through
	 * the same loop as getTpiFieldKey.
	 */
	public String getTpiFieldValue() {
		String retVal = "";
		if (getCurrentRowObject() instanceof TradingPartnerInfo) {
			retVal = ((getCurrentRowObject() != null && ((TradingPartnerInfo) getCurrentRowObject())
					.getFieldValue() != null) ? ((TradingPartnerInfo) getCurrentRowObject())
					.getFieldValue() : "");
		} else {

			HashMap tpMap = (HashMap) getCurrentRowObject();

			String tpKey = "";
			try {
				Iterator itr = tpMap.keySet().iterator();
				while (itr.hasNext()) {
					tpKey = (String) itr.next();
				}
			} catch (Exception ex) {
				Log.debug(
						this.getClass(),
						" getTpiFieldValueROArea() "
								+ ex.getMessage());
			}
			retVal = (tpKey != null) ? tpKey : "";
		}
		return retVal;
	}

	/**
	 * Shows the row's field key in a read-only textarea whose id and name are TP_KEY followed by
	 * the escaped account field id.
	 */
	public String getTpiFieldKeyROArea() {

		String retVal = "";
		if (getCurrentRowObject() instanceof TradingPartnerInfo) {
			retVal = ((getCurrentRowObject() != null && ((TradingPartnerInfo) getCurrentRowObject())
					.getFieldKey() != null) ? ((TradingPartnerInfo) getCurrentRowObject())
					.getFieldKey() : "");
		} else {

			HashMap tpMap = (HashMap) getCurrentRowObject();

			String tpKey = "";
			try {
				Iterator itr = tpMap.keySet().iterator();
				while (itr.hasNext()) {
					tpKey = (String) itr.next();
				}
			} catch (Exception ex) {
				Log.debug(
						this.getClass(),
						" getTpiFieldKeyROArea() " + ex.getMessage());

			}
			retVal = (tpKey != null) ? tpKey : "";
		}
		return "<textarea id='TP_KEY"
				+ escapeMarkup(getAccountFieldId())
				+ "' name='TP_KEY"
				+ escapeMarkup(getAccountFieldId())
				+ "' rows=\"4\" cols=\"50\"  wrap='soft' style=\"font-size:10px; font-family:  Arial, Helvetica, sans-serif;\" readonly=\"true\" >"
				+ escapeMarkup(retVal) + "</textarea>";
	}

	/**
	 * Casts the row without a null check and renders its field key in a text input that is always
	 * disabled, so browsers leave it out of form submission. Example: key acctNo gives id and name
	 * NEW_TP_KEYacctNo.
	 */
	public String getFieldKeyInput() {

		TradingPartnerInfo tp = (TradingPartnerInfo) getCurrentRowObject();

		// The escaped key goes into single-quoted attributes, which is why escapeMarkup also turns
		// ' into &#39;.
		String tpKey = escapeMarkup(tp.getFieldKey());
		String disabled = "disabled";

		return ("<input id='NEW_TP_KEY" + tpKey + "' " + disabled
				+ " type=\"text\" MAXLENGTH=\"200\" size=\"50\" name='NEW_TP_KEY"
				+ tpKey + "' value='" + tpKey + "' " + ""
				+ "style=\"font-size:10px;   font-family:  Arial, Helvetica, sans-serif;\">");

	}

	/**
	 * Returns the unescaped field value for plain display, or an empty string when the row or the
	 * value is null.
	 */
	public String getFieldValue() {
		return (getCurrentRowObject() != null && ((TradingPartnerInfo) getCurrentRowObject())
				.getFieldValue() != null) ? ((TradingPartnerInfo) getCurrentRowObject())
				.getFieldValue() : "";
	}

	/**
	 * Renders the editable value textarea, named NEW_TP_KEY_VAL plus the account field id. Both
	 * branches call the page's limitText(this,200) on each key event to cap the text at 200
	 * characters.
	 */
	public String getFieldValueInput() {

		String value = (getCurrentRowObject() != null && ((TradingPartnerInfo) getCurrentRowObject())
				.getFieldValue() != null) ? ((TradingPartnerInfo) getCurrentRowObject())
				.getFieldValue() : "";
		String retValue = "";
		// An empty result means the user may edit values. Only viewOnly users get the read-only,
		// disabled copy in the else branch.
		if ("".equalsIgnoreCase(isDisabled("values"))) {
			retValue = "<textarea class=\"tpClass\" id='NEW_TP_KEY_VAL"
					+ escapeMarkup(getAccountFieldId())
					+ "' name='NEW_TP_KEY_VAL"
					+ escapeMarkup(getAccountFieldId())
					+ "' rows=\"4\" cols=\"50\"  wrap='soft' "
					+ "onKeyDown=\"limitText(this,200);\" onKeyUp=\"limitText(this,200);\"  style=\"font-size:10px;   "
					+ "font-family:  Arial, Helvetica, sans-serif;width: 218px; height: 26px;\">"
					+ escapeMarkup(value) + "</textarea>";
		} else {
			retValue = "<textarea class=\"tpClass\" readonly=\"true\" disabled=\"true\" id='NEW_TP_KEY_VAL"
					+ escapeMarkup(getAccountFieldId())
					+ "' name='NEW_TP_KEY_VAL"
					+ escapeMarkup(getAccountFieldId())
					+ "' rows=\"4\" cols=\"50\"  wrap='soft' "
					+ "onKeyDown=\"limitText(this,200);\" onKeyUp=\"limitText(this,200);\"  style=\"font-size:10px;   "
					+ "font-family:  Arial, Helvetica, sans-serif;width: 218px; height: 26px;\">"
					+ escapeMarkup(value) + "</textarea>";

		}
		return retValue;
	}

	/**
	 * Raw searchable flag of a TradingPartnerInfo row, or an empty string when it is null.
	 */
	public String getTpiSearchable() {
		return (getCurrentRowObject() != null && ((TradingPartnerInfo) getCurrentRowObject())
				.getSearchable() != null) ? ((TradingPartnerInfo) getCurrentRowObject())
				.getSearchable() : "";
	}

	/**
	 * Raw unique flag of a TradingPartnerInfo row, or an empty string when it is null.
	 */
	public String getTpiUnique() {
		return (getCurrentRowObject() != null && ((TradingPartnerInfo) getCurrentRowObject())
				.getUnique() != null) ? ((TradingPartnerInfo) getCurrentRowObject())
				.getUnique() : "";
	}

	/**
	 * For map rows, the searchable flag is element 0 of the list stored under the key. Example:
	 * {acctNo=[Y, N]} gives Y.
	 */
	public String getSearchable() {

		HashMap tpMap = (HashMap) getCurrentRowObject();

		String tpKey = "";
		String searchable = "";
		try {
			Iterator itr = tpMap.keySet().iterator();
			while (itr.hasNext()) {
				tpKey = (String) itr.next();
				List<String> attributeList = (List) tpMap.get(tpKey);
				// A list shorter than one element throws IndexOutOfBoundsException, which the
				// catch logs; the method then returns the flag read so far, or an empty string.
				searchable = attributeList.get(0);
			}
		} catch (Exception ex) {
			Log.debug(this.getClass(),
					" getSearchable() " + ex.getMessage());
		}

		return (searchable != null) ? searchable : "";
	}

	/**
	 * Checkbox is checked when the searchable flag equals Y in any case. Its id and name are
	 * NEW_TP_KEY_SRCH plus the escaped field key, and its value is always empty.
	 */
	public String getSearchableInput() {

		String retVal = "";
		TradingPartnerInfo tpObj = (TradingPartnerInfo) getCurrentRowObject();
		String tpKey = escapeMarkup(getTpiFieldKey());
		String searchable = tpObj.getSearchable();

		if (searchable != null && searchable.equalsIgnoreCase("Y")) {
			retVal = "<input type=\"checkbox\" CHECKED id=\"NEW_TP_KEY_SRCH"
					+ tpKey
					+ "\" name=\"NEW_TP_KEY_SRCH"
					+ tpKey
					+ "\" "
					+ isDisabled("searchunique")
					+ " value=\""
					+ ""
					+ "\" style=\"font-size:10px;   font-family:  Arial, Helvetica, sans-serif;\">";
		} else {
			retVal = "<input type=\"checkbox\" id=\"NEW_TP_KEY_SRCH"
					+ tpKey
					+ "\" name=\"NEW_TP_KEY_SRCH"
					+ tpKey
					+ "\" "
					+ "value=\""
					+ ""
					+ "\" style=\"font-size:10px;   font-family:  Arial, Helvetica, sans-serif;\""
					+ isDisabled("searchunique") + ">";
		}
		return retVal;
	}

	/**
	 * For map rows, the unique flag is element 1 of the list. Example: {acctNo=[Y, N]} gives N.
	 */
	public String getUnique() {
		HashMap tpMap = (HashMap) getCurrentRowObject();

		String tpKey = "";
		String unique = "";
		try {
			Iterator itr = tpMap.keySet().iterator();
			while (itr.hasNext()) {
				tpKey = (String) itr.next();
				List<String> attributeList = (List) tpMap.get(tpKey);
				unique = attributeList.get(1);
			}
		} catch (Exception ex) {
			Log.debug(this.getClass(),
					" getUnique() " + ex.getMessage());
		}

		return (unique != null) ? unique : "";
	}

	/**
	 * Renders an editable id input, at most 30 characters, only when the menu action group has an
	 * entry under 3_c_1_c. Otherwise the cell stays empty.
	 */
	public String getNewName() {
		String retVal = "";

		String name = (getCurrentRowObject() != null) ? getCurrentRowObject()
				.toString() : "";

		if (actionsMap.get("3_c_1_c") != null) {
			retVal = "<input id=\"tradingPartnerId\" type=\"text\" MAXLENGTH=\"30\" size=\"30\" name='tradingPartnerId' value=\""
					+ escapeMarkup(name)
					+ "\" "
					+ ""
					+ "style=\"font-size:10px;   font-family:  Arial, Helvetica, sans-serif;\">";
		}
		return retVal;

	}

	/**
	 * Same rules as getSearchableInput but for the unique flag, with names prefixed
	 * NEW_TP_KEY_UNIQUE.
	 */
	public String getUniqueInput() {

		String retVal = "";
		TradingPartnerInfo tpObj = (TradingPartnerInfo) getCurrentRowObject();
		String tpKey = escapeMarkup(getTpiFieldKey());
		String unique = tpObj.getUnique();

		if (unique != null && unique.equalsIgnoreCase("Y")) {
			retVal = "<input type=\"checkbox\" "
					+ isDisabled("searchunique")
					+ " CHECKED id=\"NEW_TP_KEY_UNIQUE"
					+ tpKey
					+ "\" name=\"NEW_TP_KEY_UNIQUE"
					+ tpKey
					+ "\" "
					+ "value=\""
					+ ""
					+ "\" style=\"font-size:10px;   font-family:  Arial, Helvetica, sans-serif;\">";
		} else {
			retVal = "<input type=\"checkbox\" "
					+ " "
					+ isDisabled("searchunique")
					+ " id=\"NEW_TP_KEY_UNIQUE"
					+ tpKey
					+ "\" name=\"NEW_TP_KEY_UNIQUE"
					+ tpKey
					+ "\" "
					+ "value=\""
					+ ""
					+ "\" style=\"font-size:10px;   font-family:  Arial, Helvetica, sans-serif;\"" +

					"" + ">";
		}
		return retVal;
	}

	/**
	 * Renders the row-selection radio with the row's toString as its value and the escaped trading
	 * id between tildes in its class list. It is disabled for viewOnly and modifyValue users.
	 */
	public String getAction() {
		String retVal = "";
		if (getCurrentRowObject() != null) {
			String value = buildRadioBtnValue();
			String isChecked = "";
			if (selecteditem.equalsIgnoreCase(value)) {
				isChecked = "checked";
			}

			retVal = retVal
					.concat("<input type=\"radio\" id=\"tp\" "
							+ isDisabled("action")
							+ " class=\"tp ~"
							+ escapeMarkup(getTradingId())
							+ "~\" name=\"tpradiobtn\" value=\""
							+ escapeMarkup(value)
							+ "\" required  "
							+ isChecked
							+ " />");

		}
		return retVal;
	}

	/**
	 * Same as getAction but grouped under tpradiovaluesbtn. It uses the values-radio rule, which
	 * never adds disabled, and a click calls the page's makeTextBoxEditable.
	 */
	public String getEditValuesAction() {

		String retVal = "";
		if (getCurrentRowObject() != null) {
			String value = buildRadioBtnValue();
			String isChecked = "";
			if (selecteditem.equalsIgnoreCase(value)) {
				isChecked = "checked";
			}
			retVal = retVal
					.concat("<input type=\"radio\" id=\"tp\" "
							+ isDisabled("values-radio")
							+ " class=\"tp ~"
							+ escapeMarkup(getTradingId())
							+ "~\" name=\"tpradiovaluesbtn\" value=\""
							+ escapeMarkup(value)
							+ "\" onclick=\"makeTextBoxEditable();\" required  "
							+ isChecked + " />");

		}
		return retVal;
	}

	/**
	 * Row's toString, or an empty string for a null row; compared with selecteditem to decide the
	 * checked state.
	 */
	public String buildRadioBtnValue() {
		String value = "";
		value = ((getCurrentRowObject() != null) ? getCurrentRowObject()
				.toString() : "");

		return value;
	}

	/**
	 * escapeHtml does not encode apostrophes, so ' is replaced by &#39; for attributes quoted with
	 * single quotes. For example, O'Hara becomes O&#39;Hara.
	 */
	private static String escapeMarkup(String text) {
		return StringUtils.replace(StringEscapeUtils.escapeHtml(text), "'",
				"&#39;");
	}

	/**
	 * Display tag calls this before rendering rows; every field the getters read is filled here.
	 */
	@Override
	public void init(PageContext context, Object decorated,
			TableModel tableModel) {
		// The superclass call comes first so the decorator is bound to the page and table model
		// before any row access.
		super.init(context, decorated, tableModel);

		// Get the current request
		request = (HttpServletRequest) context.getRequest();
		if (request != null) {
			// The application's context path, kept for building image URLs.
			imagesRoot = request.getContextPath();
			currentAccountId = (String) request.getAttribute("AID");
			currentUserId = (String) request.getAttribute("ID");
			userperm = (String) request.getAttribute("userperm");
		}
		// findAttribute searches page, request, session and application scope in that order, so
		// the first MNU_ACTN_GROUP found wins.
		if (null != context.findAttribute("MNU_ACTN_GROUP")) {
			actionsMap = Collections
					.synchronizedMap((Map) context
							.findAttribute("MNU_ACTN_GROUP"));
		}

		selectedtab = (String) request.getAttribute("selectedtab");
		selecteditem = (String) request.getAttribute("selecteditem");

	}
}

/*
 * Dispatches accelerator requests by the "action" parameter to either listing accelerators or
 * installing one from a package parameter, and answers each as a JSON string. handleRequest
 * rejects calls without a user session and copies account and user from the request into fields.
 * The chosen helper then checks its inputs and wraps the service result with
 * genericResponseToJson.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.norsalor.bridgegate.enums.ApiAction;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workbenchAPI.service.AcceleratorAPIService;
import com.norsalor.util.log.Log;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class AcceleratorAPI extends BaseAPI
{

	/**
	 * Set by handleRequest on each call and read by the helpers, so the helpers rely on
	 * handleRequest having run first.
	 */
	String action = "";
	String account = "";
	String user = "";

	@Override
	public String handleRequest()
	{
		String json = "";
		action = request.get("action");
		if (userSession == null)
		{
			return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
		}
		account = request.get("account");
		user = request.get("user");
		try
		{
			// A missing action makes equals throw, and the catch below turns that into the general
			// error. An action that matches neither branch returns the empty string.
			if (action.equals(ApiAction.GET_ACCELERATOR_LIST.toString()))
			{
				json = getAcceleratorList(request);
			}
			else if (action.equals(ApiAction.INSTALL_ACCELERATOR.toString()))
			{
				json = installAccelerator(request);
			}
		}
		catch (Exception e)
		{
			Log.debug(InboundAPI.class, action + ": " + e.getMessage());
			json = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
		}
		return json;
	}

	private String getAcceleratorList(HashMap<String, String> request)
	{
		String accountName = account;
		if (StringUtils.isEmpty(account))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_ACC"));

		return genericResponseToJson(AcceleratorAPIService.getInstance().getAcceleratorList());
	}

	private String installAccelerator(HashMap<String, String> request)
	{
		String accountName = account;
		String packageURL = request.get("package");

		if (StringUtils.isEmpty(account))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_ACC"));

		if (StringUtils.isEmpty(packageURL))
			return getErrorJSON(LocalizedText.getLocalizedString("ERROR_PACKAGE_NOT_INCLUDE"));

		return genericResponseToJson(AcceleratorAPIService.getInstance().installAccelerator(account, user, packageURL));
	}

}

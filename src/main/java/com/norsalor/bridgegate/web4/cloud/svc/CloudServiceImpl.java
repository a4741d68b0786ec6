package com.norsalor.bridgegate.web4.cloud.svc;

import com.norsalor.bridgegate.cloud.Branding;
import com.norsalor.bridgegate.db.CloudPersister;
import com.norsalor.util.log.Log;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/** The cloud drive pages' service, on the cloud tables (CloudPersister). */
public class CloudServiceImpl implements ICloudService {

	public Branding getBrandingInfo() {
		try {
			Branding custom = CloudPersister.getInstance().getBrandingInfo();
			// a custom row that was never filled in gives way to the default branding
			if (StringUtils.isBlank(custom.getHeaderLeftBGColor()) && StringUtils.isBlank(custom.getHeaderTopBGColor())
					&& StringUtils.isBlank(custom.getImageURL())) {
				return CloudPersister.getInstance().getDefaultBrandingInfo();
			}
			return custom;
		} catch (Exception e) {
			Log.error(getClass(), "Unable to read the cloud branding: " + e.getMessage());
			return new Branding();
		}
	}

	public Map<String, Object> setBranding(HttpServletRequest request, Map<String, Object> model) {
		Branding brand = getBrandingInfo();
		model.put("brandHeaderLeftBGColor", brand.getHeaderLeftBGColor());
		model.put("brandHeaderLeftFontColor", brand.getHeaderLeftFontColor());
		model.put("brandTopBGColor", brand.getHeaderTopBGColor());
		model.put("brandTopFontColor", brand.getHeaderTopFontColor());
		model.put("brandLogo", brand.getImageURL());
		model.put("brandMessage", brand.getDefaultMessage());
		model.put("brandEmail", brand.getShareFromEmail());
		model.put("brandURL", brand.getURL());
		return model;
	}
}

package com.norsalor.bridgegate.web4.cloud.svc;

import com.norsalor.bridgegate.cloud.Branding;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** The cloud drive pages' service: the branding of the cloud pages. */
public interface ICloudService {

	/** The branding of the cloud pages (the custom one; the default one when none is set). */
	Branding getBrandingInfo();

	/**
	 * Puts the branding into the model (brandHeaderLeftBGColor, brandHeaderLeftFontColor,
	 * brandTopBGColor, brandTopFontColor, brandLogo, brandMessage, brandEmail, brandURL);
	 * gives the model back.
	 */
	Map<String, Object> setBranding(HttpServletRequest request, Map<String, Object> model);
}

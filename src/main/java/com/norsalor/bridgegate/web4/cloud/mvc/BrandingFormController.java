package com.norsalor.bridgegate.web4.cloud.mvc;

import com.norsalor.bridgegate.db.CloudPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.cloud.SaveBrand;
import com.norsalor.bridgegate.web4.handler.Msger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeanUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

/**
 * The branding tab of the cloud drive (/bridgegate/ops/clouddrive/branding): the custom branding of
 * the cloud pages and share links (CloudPersister), shown in a SaveBrand form and saved from it.
 */
public class BrandingFormController extends SimpleFormController {

	private Msger msger;

	/** The saved custom branding to show; a submitted form binds to a fresh SaveBrand (an unchecked box stays off). */
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		SaveBrand brand = new SaveBrand();
		if (!isFormSubmission(request)) {
			BeanUtils.copyProperties(CloudPersister.getInstance().getBrandingInfo(), brand);
		}
		return brand;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		SaveBrand b = (SaveBrand) command;
		CloudPersister.getInstance().updateBranding(b.getHeaderLeftBGColor(), b.getHeaderLeftFontColor(), b.getHeaderTopBGColor(), b.getHeaderTopFontColor(),
				b.getImageURL(), b.getDefaultMessage(), b.getShareFromEmail(), b.getURL(), b.isUsePortalUserEmail() ? 1 : 0);
		msger.INFO(LocalizedText.getLocalizedString("LBL_SAVED", LocaleContextHolder.getLocale()), "Success. The cloud branding was saved.");
		return new ModelAndView(getSuccessView());
	}

	public void setMsger(Msger msger) {
		this.msger = msger;
	}
}

/*
 * Answers two workbench requests about inbound templates, and reports every outcome as a
 * GenericServiceResponse marked SUCCESS or FAILED instead of throwing. One request parses template
 * text sent by the caller, runs the verifier over it and returns the warnings as strings. The
 * other compares a template's stored JSON with the unsaved edit in the user's session and returns
 * the difference as HTML. Callers share one instance, obtained through getInstance.
 */
package com.norsalor.bridgegate.workbenchAPI.service;

import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.InboundTemplateVerifier;
import com.norsalor.bridgegate.util.HtmlDiffGenerator;
import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.parser.ParseException;

public class InboundAPIService {

    /**
     * Holder idiom: the JVM builds the instance only when getInstance first touches this class,
     * and class initialization runs only once.
     */
    private static class ResourceHolder {
        public static final InboundAPIService instance = new InboundAPIService();
    }

    private InboundAPIService() {

    }

    public static InboundAPIService getInstance(){
        return ResourceHolder.instance;
    }

    private DataDepotPersister dataDepotPersister;

    {
        dataDepotPersister = DataDepotPersister.getInstance();
    }



    /**
     * Verification needs a parsed template, so any parse failure returns early. A message
     * containing the not-found phrase is passed back as it is. Any other failure, including one
     * with a null message, gets the generic localized text.
     */
    public GenericServiceResponse validateInboundTemplate(String templateName, String wfGroup, String fileData, String account){
        InboundTemplateMaintenance inboundTemplateMaintenance = new InboundTemplateMaintenance();
        try {
            inboundTemplateMaintenance.parseJSONTemplateString(templateName, true, fileData);
        } catch (ParseException | RuntimeException e) {
            String errorMsg = e.getMessage();
            if(errorMsg != null && errorMsg.contains("Template file not found or empty")){
                return new GenericServiceResponse(errorMsg, null, ResponseStatus.FAILED);
            } else {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_TEMPLATE_VALIDATION_FAILED"), null, ResponseStatus.FAILED);
            }
        }

        List<Warning> warningList = InboundTemplateVerifier.verify(inboundTemplateMaintenance, account, templateName, wfGroup);
        // Each warning becomes its toString text, so a clean template yields SUCCESS with an empty
        // list.
        List<String> filteredData = new ArrayList<>(warningList).stream().map(warning -> warning.toString()).collect(Collectors.toList());
        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), filteredData, ResponseStatus.SUCCESS);
    }
    
    
    public GenericServiceResponse getInboundDiffHtml(String account, String wfGroupName, String templateName, String user, UserSession userSession) {
        try {
            // Get original JSON
            String path = account + File.separator + wfGroupName + File.separator + "inbound_templates";
            String originalJson = new InboundTemplateMaintenance().getTemplateJSON(user, path+File.separator+templateName, false);
            
            // Get current JSON being edited from session
            String currentJson = userSession.getUnsavedChanges(FileUtil.makePathConsistant(path+ File.separator + templateName));
            // Null or empty unsaved text fails before any diff is built.
            if(StringUtils.isEmpty(currentJson)){
                return new GenericServiceResponse(LocalizedText.getLocalizedString("NO_CHANGES_TO_COMPARE"), null, ResponseStatus.FAILED);
            }
            // Generate diff HTML using the utility class
            String diffHtml = HtmlDiffGenerator.generateHtmlDiff(originalJson, currentJson, true);
            return new GenericServiceResponse(null, diffHtml, ResponseStatus.SUCCESS);
        } catch (Exception e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_GENERATING_DIFF"), null, ResponseStatus.FAILED);
        }
    }
}

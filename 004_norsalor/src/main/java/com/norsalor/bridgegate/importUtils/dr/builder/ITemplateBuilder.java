/*
 * Contract for a builder that creates a template file, fills its header and content, and reports
 * errors, warnings and whether a template was made; TemplateGenerator calls createFile,
 * setTemplateHeader and createTemplate in that order.
 */
package com.norsalor.bridgegate.importUtils.dr.builder;

import com.norsalor.bridgegate.importUtils.dr.RepositoryException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface ITemplateBuilder {
   public File createFile(String xmlFileLocation, String xmlFileName) throws IOException;
   /**
    * In the shown builders, isWeb skips the disk work.
    */
   public File createFile(String xmlFileLocation, String xmlFileName, boolean isWeb) throws IOException;

    public Map<String, Object> setTemplateHeader(String fileName, String docRepVersion);
    public void createTemplate(String xmlFileLocation, String xmlFileName, boolean isSave) throws RepositoryException, IOException;
    public List<String> getErrors();
    public List<String> getWarnings();

    public boolean isTemplateCreated();
    public void setType(String type);
    public void addCredentials(String xmlFileLocation, String xmlFileName);

    public Object getTemplateMaintenance();
}

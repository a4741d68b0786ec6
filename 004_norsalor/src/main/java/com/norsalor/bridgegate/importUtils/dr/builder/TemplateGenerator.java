/*
 * Drives an ITemplateBuilder through a fixed sequence: create the file, set the header, build the
 * template. It also passes the builder's status, errors and warnings through. Callers either give
 * a location relative to the account root plus a file name, or a File whose folder is turned into
 * such a location.
 */
package com.norsalor.bridgegate.importUtils.dr.builder;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class TemplateGenerator {

    private ITemplateBuilder builder;

    public TemplateGenerator(ITemplateBuilder builder) {
        this.builder = builder;
    }

    public void generateTemplate(File templateFile) throws RepositoryException, IOException {
        // The Option holds at most one location, so the loop runs once, or not at all when the
        // file lies outside the account root.
        for (String location : getFileLocation(templateFile)) {
            generateTemplate(location, templateFile.getName(), true, false);
        }
    }

    private Option<String> getFileLocation(File templateFile) {
        File root = new File(BridgeGateController.getInstance().getAccountRootDir());
        String templatePath = templateFile.getParentFile().getAbsolutePath();
        String rootPath = root.getAbsolutePath();

        if (templatePath.startsWith(rootPath)) {
            // Drops the root and the separator after it, e.g. root /srv/acct and folder
            // /srv/acct/maps/in give maps/in.
            return Some.of(templatePath.substring(rootPath.length() + 1));
        } else {
            return None.of();
        }
    }

    public void generateTemplate(String locationPath, String fileName) throws RepositoryException, IOException {
        generateTemplate(locationPath, fileName, true, false);
    }

    public void generateTemplate(String locationPath, String fileName, boolean isSave, boolean isWeb) throws RepositoryException, IOException {
        builder.createFile(locationPath, fileName, isWeb);
        builder.setTemplateHeader(locationPath, fileName);
        builder.createTemplate(locationPath, fileName, isSave);
    }

    public boolean isTemplateCreated() {
        return builder.isTemplateCreated();
    }

    public List<String> getWarnings() {
        // A null list from the builder becomes a new empty list.
        return Option.of(builder.getWarnings()).getOrElse(new ArrayList<String>());
    }

    public List<String> getErrors() {
        return Option.of(builder.getErrors()).getOrElse(new ArrayList<String>());
    }

    public ITemplateBuilder getBuilder() {
        return builder;
    }
}

/*
 * Base for builders of outbound templates. It holds the version and type and an OutboundTemplate,
 * whose maintenance object carries the version as its file type version and the template's file
 * name relative to the account root. Outside web mode, createFile makes the file on disk and
 * records its name. In web mode it does neither and returns null. addCredentials records the name
 * alone.
 */
package com.norsalor.bridgegate.importUtils.dr.builder.out;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.importUtils.dr.builder.ITemplateBuilder;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DecimalFormat;

public abstract class OutTemplateBuilder implements ITemplateBuilder {

    protected String version;
    protected String type;

    protected OutboundTemplateMaintenance otMaint;
    protected OutboundTemplate ot;

    /**
     * Same two-digit padding as the inbound builder: 4 gives 04.
     */
    public static String formatTwoDigit(int value) {
        return new DecimalFormat("00").format(value);
    }

    public OutTemplateBuilder(String version, String type) {
        this.version = version;
        this.type = type;
        this.ot = new OutboundTemplate();
        this.otMaint = ot.getOutboundTemplateMaintenance();
        otMaint.setFileTypeVersion("" + version);
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    protected void setVersion(String version) {
        this.version = version;
    }


    public File createFile(String xmlFileLocation, String xmlFileName) throws IOException {
        return createFile(xmlFileLocation, xmlFileName, false);
    }


    public File createFile(String xmlFileLocation, String xmlFileName, boolean isWeb) throws IOException {
        if(!isWeb) {
            if (xmlFileLocation == null) {
                throw new IllegalArgumentException("xmlFileLocation argument is null");
            }

            if (xmlFileName == null) {
                throw new IllegalArgumentException("xmlFileName argument is null");
            }

            if (FileUtil.isAbsolutePath(xmlFileLocation)) {
                throw new IllegalArgumentException("xmlFileLocation is absolute");
            }

            // The location folder must exist, but folders named inside xmlFileName, such as
            // sub/out.xml, are created below it.
            File locationDir = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + xmlFileLocation);

            if (!locationDir.exists()) {
                throw new IOException("The location directory (" + locationDir.getAbsolutePath() + ") does not exist");
            }

            File file = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + xmlFileLocation + File.separator + xmlFileName);
            if (!file.exists()) {
                try {
                    try {
                        // Failures creating the folders or the file are printed rather than
                        // thrown, so the File is still returned and its name still recorded.
                        Files.createDirectories(file.getParentFile().toPath());
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                    Files.createFile(file.toPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (FileUtil.isAbsolutePath(xmlFileLocation)) {
                if (xmlFileLocation.contains("accounts")) {
                    xmlFileLocation = xmlFileLocation.substring(FileUtil.makePathConsistant(xmlFileLocation).indexOf("/accounts/") + 10);
                }
            }
            // The recorded name joins the relative location and the file name, e.g. maps/out and
            // order.xml give maps/out/order.xml with a slash separator.
            otMaint.setFileName(xmlFileLocation + File.separator + xmlFileName);
            return file;
        }

        // Web mode records no file name; addCredentials sets it instead.
        return null;
    }

    public void addCredentials(String xmlFileLocation, String xmlFileName) {

        // Sets only the file name; unlike the inbound builder, it keeps no condition or location.
        otMaint.setFileName(xmlFileLocation + File.separator + xmlFileName);

    }

    public Object getTemplateMaintenance() {
        return otMaint;
    }
}

/*
 * Base for builders of inbound templates. It holds the version and type, an InboundTemplate, and
 * that template's maintenance object named INTERNAL_NEW, and it records where the template file
 * lives. Outside web mode, createFile makes the empty file under the account root. In both modes
 * it then registers an INTERNAL_NEW condition naming the file and sets the template location and
 * the maintenance file name. addCredentials does the same registration without touching disk.
 */
package com.norsalor.bridgegate.importUtils.dr.builder.in;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.importUtils.dr.builder.ITemplateBuilder;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public abstract class InTemplateBuilder implements ITemplateBuilder {

    protected String version;
    protected String type;

    protected InboundTemplateMaintenance itMaint;
    protected InboundTemplate it;

    /**
     * Pads to at least two digits: 7 gives 07, and 123 stays 123.
     */
    public static String formatTwoDigit(int value) {
        return new DecimalFormat("00").format(value);
    }

    public InTemplateBuilder(String version, String type) {
        this.version = version;
        this.type = type;
        this.it = new InboundTemplate();
        this.itMaint = it.getInboundTemplateMaintenance("INTERNAL_NEW");
    }

    public String getVersion() {
        return version;
    }

    protected void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    public InboundTemplateMaintenance getInboundTemplateMaintenance() {
        return itMaint;
    }


    public File createFile(String xmlFileLocation, String xmlFileName) throws IOException {
        return createFile(xmlFileLocation, xmlFileName, false);
    }


    /**
     * Returns null in web mode, since no file is made then.
     */
    public File createFile(String xmlFileLocation, String xmlFileName, boolean isWeb) throws IOException {
        File file = null;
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

            // The location folder must already exist; only the file itself is created, empty, and
            // an existing file is left as is.
            File locationDir = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + xmlFileLocation);

            if (!locationDir.exists()) {
                throw new IOException("The location directory (" + locationDir.getAbsolutePath() + ") does not exist");
            }

            file = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + xmlFileLocation + File.separator + xmlFileName);
            if(!file.exists()) {
                file.createNewFile();
            }

        }

        // Reached with an absolute location only in web mode; keeps what follows /accounts/. For
        // /opt/app/accounts/acme/maps the marker starts at 8, plus 10 gives 18, leaving acme/maps.
        if(FileUtil.isAbsolutePath(xmlFileLocation)){
            if(xmlFileLocation.contains("accounts")){
                xmlFileLocation = xmlFileLocation.substring(FileUtil.makePathConsistant(xmlFileLocation).indexOf("/accounts/") + 10);
            }
        }
        ConditionalTemplate ct = new ConditionalTemplate();
        ct.setName("INTERNAL_NEW");
        ct.setTemplateName(xmlFileName);
        // Each call adds another condition to the template.
        it.addCondition(ct);
        it.setTemplateLocation(xmlFileLocation);
        itMaint.setFileName(xmlFileLocation + File.separator + xmlFileName);

        return file;
    }

    /**
     * Registers the location and name as createFile does, without any checks or file creation.
     */
    public void addCredentials(String xmlFileLocation, String xmlFileName) {
        ConditionalTemplate ct = new ConditionalTemplate();
        ct.setName("INTERNAL_NEW");
        ct.setTemplateName(xmlFileName);
        it.addCondition(ct);
        it.setTemplateLocation(xmlFileLocation);
        itMaint.setFileName(xmlFileLocation + File.separator + xmlFileName);

    }

    public Object getTemplateMaintenance() {
        return itMaint;
    }
}

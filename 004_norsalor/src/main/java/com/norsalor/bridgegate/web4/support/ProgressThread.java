/*
 * Copies an input stream into a file output stream on its own thread, which the constructor
 * starts, while other threads poll the byte count, fractional progress, completion flag and error
 * list. On an I/O failure it sends a support notification and adds one localized retry message to
 * the error list. The thread then ends with the completion flag still false.
 */
package com.norsalor.bridgegate.web4.support;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ProgressThread extends Thread {
    private FileOutputStream outputStream = null;
    private InputStream inputStream = null;
    private long bytesWritten;
    private long fileSize;
    private double percentageComplete;
    private String sessionId;
    private boolean isComplete;
    ArrayList errors = new ArrayList();


    /**
     * The thread starts before the constructor returns, so the fields run reads are assigned above
     * start().
     */
    public ProgressThread(String sessionId, FileOutputStream outputStream, InputStream inputStream, long fileSize) {
        this.outputStream = outputStream;
        this.inputStream = inputStream;
        this.sessionId = sessionId;
        this.fileSize = fileSize;
        start();
    }

    @Override
    public void run() {
    
        try {
            BufferedOutputStream bufOut = new BufferedOutputStream(outputStream);
            BufferedInputStream bufIn = new BufferedInputStream(inputStream);
            int inByte;

            // Copies one byte at a time so bytesWritten rises with each byte for progress polling.
            // Buffering on both sides keeps the per-byte calls cheap.
            while ((inByte = bufIn.read()) != -1) {
                bufOut.write(inByte);
                bytesWritten = bytesWritten + 1;

            }

            bufOut.flush();
            inputStream.close();
            bufIn.close();

            outputStream.close();
            bufOut.close();

            // Set only after the output has been flushed and both streams closed.
            isComplete = true;
        } catch (FileNotFoundException fne) {
            BridgeGateController.notifyBridgeGateSupport("Service Pack Transfer", "ProgressThread - Error updating service pack. Error Message: " +
                    fne.getMessage());
            errors.add(LocalizedText.getLocalizedString("ERR_FILE_UPLOAD_TRY_AGAIN"));
        } catch (IOException ioe) {
            BridgeGateController.notifyBridgeGateSupport("Service Pack Update", "ProgressThread - Error updating service pack. Error Message: " +
                    ioe.getMessage());
            errors.add(LocalizedText.getLocalizedString("ERR_FILE_UPLOAD_TRY_AGAIN"));
        }


    }

    public boolean isComplete() {
        return isComplete;
    }


    /**
     * Returns a fraction from 0 to 1, not a percentage: 512 of 2048 bytes gives 0.25.
     */
    public double getPercentageComplete() {
        try {
            // double division by zero does not throw, so an empty file is handled here
            percentageComplete = fileSize == 0 ? 0.0 : (Double.valueOf(bytesWritten) / Double.valueOf(fileSize));
        } catch (ArithmeticException ae) {
            percentageComplete = 0.0;
        }


        return percentageComplete;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getSessionId() {
        return sessionId;
    }

    public ArrayList getErrors() {
        return errors;
    }
}

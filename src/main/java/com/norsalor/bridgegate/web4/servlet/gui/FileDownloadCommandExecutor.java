package com.norsalor.bridgegate.web4.servlet.gui;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.BridgeGateController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Sends a text file of the server (a path under the BridgeGate root folder,
 * or an absolute path) to the client: its length, then its text. A missing
 * file is sent as an empty text.
 */
public class FileDownloadCommandExecutor extends GUI_50_CommandExecutor {

	private final String fileName;

	public FileDownloadCommandExecutor(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public List<? extends Object> apply(DataInputStream in, DataOutputStream out) {
		File file = new File(fileName);
		if (!file.isAbsolute()) {
			file = new File(BridgeGateController.getRootDir(), fileName);
		}
		String text = "";
		if (file.isFile()) {
			try {
				text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new IllegalStateException("File " + file + " could not be read", e);
			}
		}
		return ImmutableList.of(Long.valueOf(text.length()), text);
	}
}

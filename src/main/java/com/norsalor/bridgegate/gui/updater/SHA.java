package com.norsalor.bridgegate.gui.updater;

import java.nio.file.Path;

/**
 * One line of the server's service pack list: a file, relative to the install root, and the
 * hex digest its content must have.
 */
public class SHA {

	final Path path;
	final String sha;

	SHA(Path path, String sha) {
		this.path = path;
		this.sha = sha;
	}
}

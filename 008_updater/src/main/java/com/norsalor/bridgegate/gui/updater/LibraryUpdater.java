/*
 * Command-line step that waits half a second, copies every entry of a source directory into a
 * target directory, and then starts a follow-up command. It reads three arguments: the source
 * directory, the target directory and the command line. Progress goes to restart.log in the
 * working directory, or to standard error when that file can't be opened.
 */
package com.norsalor.bridgegate.gui.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class LibraryUpdater {

	public static void main(String[] args) {
		String srcDirectory = args[0];
		String targetDirectory = args[1];
		String next = args[2];

		PrintStream log = null;
		try {
			File logFile = new File("restart.log");
			if (!logFile.exists())
				logFile.createNewFile();
			log = new PrintStream(new File("restart.log"));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			log = System.err;
		} catch (IOException e1) {
			e1.printStackTrace();
			log = System.err;
		}

		try {
			log.println("Waiting for restart time");
			Thread.sleep(500);
		} catch (InterruptedException ie) {
			log.println("Wait interrupted... continuing");
		}

		log.println("Starting library copy");

		File srcDir = new File(srcDirectory);
		log.println("Copying from " + srcDir.getAbsolutePath() + " to " + targetDirectory);
		if (srcDir.exists() && srcDir.isDirectory()) {

			File targetDir = new File(targetDirectory);
			// An entry that fails is logged and skipped, so the remaining files are still copied;
			// a subdirectory fails at FileInputStream and is skipped this way.
			for (File src : srcDir.listFiles()) {
				File target = new File(targetDir, src.getName());
				try {
					log.println("Copying from " + src.getAbsolutePath() + " to " + target.getAbsolutePath());
					if (!target.exists())
						target.createNewFile();

					try (FileInputStream fis = new FileInputStream(src); FileOutputStream out = new FileOutputStream(target);) {
						out.getChannel().transferFrom(fis.getChannel(), 0, Long.MAX_VALUE);
					}

				} catch (FileNotFoundException e) {
					log.println("Could not find file " + src.getAbsolutePath() + "... skipping");
				} catch (IOException e) {
					log.println("Could not copy file " + target.getAbsolutePath() + "... skipping");
				}
			}
		}

		if (next != null) {
			log.println("Executing [" + next + "]");
			// The command is split on single spaces, so no argument can contain a space. It starts
			// in the working directory and is not waited for.
			final ProcessBuilder pb = new ProcessBuilder(next.split(" "));
			pb.directory(new File("."));
			try {
				pb.start();
			} catch (IOException e) {
				log.println("Could not run executable: " + next);
				e.printStackTrace(log);
			}
		} else
			log.println("No followup executable passed in");
		
		log.close();
	}

}

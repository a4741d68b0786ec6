package com.norsalor.ant;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Compares two text files line by line. As an Ant task it fails the build when they differ;
 * {@link #execute(String, String)} appends the differences to a results file instead.
 * Lines containing one of the exclude strings (separated by |) are left out of the comparison.
 */
public class Diff extends Task {

	private String file1;
	private String file2;

	public void setFile1(String file1) {
		this.file1 = file1;
	}

	public void setFile2(String file2) {
		this.file2 = file2;
	}

	/** The Ant task: fails when the files differ. */
	@Override
	public void execute() throws BuildException {
		try {
			if (!differences(null).isEmpty()) {
				throw new BuildException(file1 + " and " + file2 + " differ");
			}
		} catch (IOException e) {
			throw new BuildException(e);
		}
	}

	/**
	 * Compares the files and appends the result (the differences in unified format, or
	 * "SAME") to the results file.
	 *
	 * @return true when the files differ
	 */
	public boolean execute(String resultsFile, String excludeStr) throws IOException {
		List<String> diff = differences(excludeStr);
		if (resultsFile != null) {
			try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(resultsFile), true), StandardCharsets.UTF_8))) {
				if (diff.isEmpty()) {
					bw.write("SAME\r\n");
				} else {
					bw.write("DIFFERENT\r\n");
					for (String line : diff) {
						bw.write(line);
						bw.write("\r\n");
					}
				}
			}
		}
		return !diff.isEmpty();
	}

	/** True when the two files differ (no lines excluded). */
	public static boolean isDifferent(String file1, String file2) {
		Diff d = new Diff();
		d.setFile1(file1);
		d.setFile2(file2);
		try {
			return !d.differences(null).isEmpty();
		} catch (IOException e) {
			return true;
		}
	}

	private List<String> differences(String excludeStr) throws IOException {
		List<String> a = read(file1, excludeStr);
		List<String> b = read(file2, excludeStr);
		Patch<String> patch = DiffUtils.diff(a, b);
		if (patch.getDeltas().isEmpty()) return new ArrayList<String>();
		return UnifiedDiffUtils.generateUnifiedDiff(file1, file2, a, patch, 0);
	}

	private static List<String> read(String file, String excludeStr) throws IOException {
		List<String> lines = Files.readAllLines(new File(file).toPath(), StandardCharsets.ISO_8859_1);
		if (excludeStr == null || excludeStr.length() == 0) return lines;
		List<String> excludes = Arrays.asList(excludeStr.split("\\|"));
		List<String> kept = new ArrayList<String>();
		for (String line : lines) {
			boolean skip = false;
			for (String ex : excludes) {
				if (ex.length() > 0 && line.contains(ex)) skip = true;
			}
			if (!skip) kept.add(line);
		}
		return kept;
	}
}

package com.norsalor.bridgegate;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts file names matching a mask with * (any text) and ? (one character), ignoring case,
 * such as "*.json".
 */
public class FileFilter implements FilenameFilter, java.io.FileFilter {

	private final Pattern pattern;

	public FileFilter(String mask) {
		StringBuilder re = new StringBuilder();
		for (char c : mask.toCharArray()) {
			if (c == '*') re.append(".*");
			else if (c == '?') re.append('.');
			else re.append(Pattern.quote(String.valueOf(c)));
		}
		this.pattern = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE);
	}

	public boolean accept(File dir, String name) {
		return pattern.matcher(name).matches();
	}

	public boolean accept(File file) {
		return file.isFile() && pattern.matcher(file.getName()).matches();
	}
}

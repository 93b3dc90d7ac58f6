/*
 * Reads a whole text file once at construction and keeps it in content, so later reads use that
 * snapshot. length reports the character count of that text, not the size the file system gives.
 */
package com.pingan.papush.push.processes.models;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ProcFile extends File {

	public final String content;
	
	static String readFile(String file) throws IOException {
		BufferedReader reader = null;
		
		try {
			StringBuilder builder = new StringBuilder();
			reader = new BufferedReader(new FileReader(file));
			String line = reader.readLine();
			// Lines are joined with "\n" and the final line break is dropped, so "a\nb\n" becomes
			// "a\nb" with length 3.
			String split = "";
			while (line != null) {
				builder.append(split);
				builder.append(line);
				split = "\n";
				line = reader.readLine();
			}
			return builder.toString();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// Ignore exception
				}
			}
		}
	}

	protected ProcFile(String pathname) throws IOException {
		super(pathname);
		content = readFile(pathname);
	}

	@Override
	public long length() {
		return content.length();
	}
}

package com.sb.rml.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects entries and writes them, in the order added, into one zip file. Streams handed to
 * add(String, InputStream) are read at once and closed; files handed to add(File) are read when
 * zip() runs.
 */
public class Compress {
	private static final String TAG = Compress.class.getName();
	private static final int BUFFER = 8192;

	private final File zipFile;
	private final List<String> names = new ArrayList<String>();
	/**
	 * One entry per name: either a byte[] or a File.
	 */
	private final List<Object> contents = new ArrayList<Object>();

	public Compress(File zipFile) {
		this.zipFile = zipFile;
	}

	public void add(String entryName, InputStream input) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(input, out);
			names.add(entryName);
			// The bytes stay in memory until zip() writes them.
			contents.add(out.toByteArray());
		} finally {
			// The stream is closed even when copying fails; the entry is then not added, since the
			// name is added only after the copy.
			input.close();
		}
	}

	/**
	 * Adds the file as an entry named after it (no folders).
	 */
	public void add(File file) {
		// Two files with the same name give duplicate entry names; putNextEntry then throws, and
		// zip() logs it and stops.
		names.add(file.getName());
		contents.add(file);
	}

	/**
	 * Writes the zip file; a failure is logged, the file may then be incomplete.
	 */
	public void zip() {
		ZipOutputStream out = null;
		try {
			// An existing file at this path is overwritten.
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			for (int i = 0; i < names.size(); i++) {
				out.putNextEntry(new ZipEntry(names.get(i)));
				Object content = contents.get(i);
				if (content instanceof File) {
					InputStream in = new FileInputStream((File) content);
					try {
						copy(in, out);
					} finally {
						in.close();
					}
				} else {
					out.write((byte[]) content);
				}
				out.closeEntry();
			}
			// Writes the zip's central directory; without it the file cannot be read as a zip.
			out.finish();
		} catch (IOException e) {
			// The first failing entry ends the writing; the entries after it are left out.
			Ln.e(TAG, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Ln.e(TAG, e);
				}
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[BUFFER];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}

/*
 * Stand-in for jazzlib's ZipEntry (jazzlib is served by no registry here): hands on to java.util.zip.
 */
package net.sf.jazzlib;

public class ZipEntry extends java.util.zip.ZipEntry {

	public ZipEntry(java.util.zip.ZipEntry entry) {
		super(entry);
	}
}

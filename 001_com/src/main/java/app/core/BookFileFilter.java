/*
 * Filters file names by extension, and accepts or rejects directories according to a constructor
 * flag. Each accept call builds the File from the parent and the name, and stores it and its
 * hidden flag in public fields; the next call overwrites them.
 */
package app.core;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashSet;

public class BookFileFilter implements FilenameFilter {

	public static final String[] BOOK_EXTENSIONS = { "EBK", "TXT", "EPUB", "CHM", "UMD", "PDF", "OPUB", "AZW3" };
	public static final String[] EXTENDED_BOOK_EXTENSIONS = { "EBK2", "EBK3", "TXT", "EPUB", "CHM", "UMD", "PDF", "OPUB", "MOBI", "ZYEPUB", "AZW3" };
	public static final String[] IMAGE_EXTENSIONS = { "JPG", "JPEG", "PNG", "BMP" };

	private HashSet<String> extensions = new HashSet<String>();

	private boolean includeDirectories = false;

	public File currentFile;
	public boolean hidden;

	/** Constructor
	 *
	 * @param extensions  Extensions which are allowed
	 */
	public BookFileFilter(String[] extensions, boolean includeDirectories) {
		this.includeDirectories = includeDirectories;
		if (extensions != null) {
			this.extensions.addAll(Arrays.asList(extensions));
		}
	}

	@Override
	public boolean accept(File parentDirectory, String fName) {
		currentFile = new File(parentDirectory + File.separator + fName);
		hidden = currentFile.isHidden();

		if (currentFile.isDirectory()) {
			return includeDirectories;
		}
		else {
			// Only the text after the last dot counts: "a.tar.epub" gives "epub", which is
			// uppercased to "EPUB". A name with no dot is rejected.
			int lastDotIndex = fName.lastIndexOf('.');
			if (lastDotIndex != -1) {
				String extension = (String) fName.subSequence(lastDotIndex + 1, fName.length());
				return isAllowedExtension(extension);
			}
		}
		return false;
	}

	/**
	 * Only the argument is uppercased, so extensions stored in lowercase never match.
	 */
	public boolean isAllowedExtension(String ext) {
		return extensions.contains(ext.toUpperCase());
	}


}

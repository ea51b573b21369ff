package net.brarara.util;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * A file filter on the file name with the wildcards '*' and '?' (case-sensitive), e.g.
 * "*AllTrustStore*".
 */
public class WildCardFileFilter implements FileFilter {

	private final IOFileFilter filter;

	public WildCardFileFilter(String globPattern) {
		// Commons IO compares the pattern with the file's name only, not its path, and
		// case-sensitively unless told otherwise.
		this.filter = WildcardFileFilter.builder().setWildcards(globPattern).get();
	}

	@Override
	public boolean accept(File file) {
		return filter.accept(file);
	}
}

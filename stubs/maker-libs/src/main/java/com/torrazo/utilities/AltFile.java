/*
 * Stand-in for the maker's utilities library: path spellings.
 */
package com.torrazo.utilities;

public class AltFile {

	/** Forward slashes only, without a trailing one: "C:\\a\\b\\" gives "C:/a/b". */
	public static String goodSlash(String path) {
		String good = path.replace('\\', '/');
		return good.length() > 1 && good.endsWith("/") ? good.substring(0, good.length() - 1) : good;
	}

	/** The Cygwin spelling of a path: "C:\\a b\\c" gives "/cygdrive/c/a b/c"; others only get good slashes. */
	public static String cygwinPath(String path) {
		String good = goodSlash(path);
		if (good.length() > 1 && good.charAt(1) == ':') {
			return "/cygdrive/" + Character.toLowerCase(good.charAt(0)) + good.substring(2);
		}
		return good;
	}
}

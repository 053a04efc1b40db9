package elrovex;

import java.util.Properties;

/**
 * A set of properties under a name, e.g. a trapsource's settings under its IP pattern.
 */
class NamedPropertyList {
	public String name;
	public Properties p;

	/**
	 * Keeps the given Properties itself, so later changes to it show through.
	 */
	public NamedPropertyList(String name, Properties p) {
		this.name = name;
		this.p = p;
	}
}

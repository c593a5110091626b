package net.ixsaza.pocketinformant.sync.pi_online.json;

/**
 * An object that can write itself as JSON text.
 */
public interface PIJSONString {
	/**
	 * Returns a JSON-encoded object or array.
	 */
	public String toJSONString();
}

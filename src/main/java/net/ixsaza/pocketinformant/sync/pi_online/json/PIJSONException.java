package net.ixsaza.pocketinformant.sync.pi_online.json;

/**
 * Thrown when JSON text cannot be parsed or a value is missing or of the wrong type. It carries
 * the platform's org.json exception as its cause.
 */
public class PIJSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public PIJSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}

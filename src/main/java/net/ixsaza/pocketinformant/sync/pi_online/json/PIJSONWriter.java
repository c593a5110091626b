package net.ixsaza.pocketinformant.sync.pi_online.json;

import java.io.Writer;

/**
 * Base of PIJSONStringer: the output writer and the writing state. The mode is 'i' until the
 * text is complete and 'd' once it is done.
 */
public class PIJSONWriter {
	protected char mode;
	protected Writer writer;

	public PIJSONWriter(Writer w) {
		mode = 'i';
		writer = w;
	}
}

package net.ixsaza.pocketinformant.sync.pi_online.json;

import java.io.StringWriter;

/**
 * A JSON writer that collects its output in a string.
 */
public class PIJSONStringer extends PIJSONWriter {

    /**
     * Instantiates a new PIJSON Stringer
     */
    public PIJSONStringer() {
        // Output collects in memory; the text is only read back through toString.
        super(new StringWriter());
    }

    /**
     * Return the JSON string. Only use this method when finished with JSON
     * construction.
     * 
     * @return The JSON-encoded string if complete, otherwise null.
     */
    @Override
    public String toString() {
        // Returns null in any mode other than 'd', so a partly built document is never handed out
        // as text.
        return mode == 'd' ? writer.toString() : null;
    }
}

/*
 * SAX handler with no overrides, so it inherits DefaultHandler's empty callbacks and keeps no
 * results.
 */
package net.ixsaza.pocketinformant.sync.toodledo.parser;

import org.xml.sax.helpers.DefaultHandler;

public class ParserServerInfo extends DefaultHandler {
}

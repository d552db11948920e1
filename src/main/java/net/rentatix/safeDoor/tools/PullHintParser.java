/*
 * Pull-parses the stream and collects the trimmed text of each hint element in document order,
 * then closes the stream.
 */
package net.rentatix.safeDoor.tools;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the usage hints of assets/hints.xml (each in a hint element).
 */
public class PullHintParser {

	public static List<String> getHints(InputStream in) throws Exception {
		List<String> hints = new ArrayList<String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "hint".equals(parser.getName())) {
				// nextText expects the hint element to contain only text, and it leaves the parser
				// on the end tag.
				hints.add(parser.nextText().trim());
			}
		}
		// The stream is closed only on success; when parsing throws, it is left open.
		in.close();
		return hints;
	}
}

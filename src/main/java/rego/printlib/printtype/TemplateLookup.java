/*
 * Reads settings and command templates from XML assets bundled on the classpath, choosing the file
 * by printType. Entries are grouped under print elements whose first attribute names a printer,
 * with a "general" group as fallback. getConfigValue finds one value for a printer and key;
 * getConfigValues collects an attribute value from every tag with a given name.
 */
package rego.printlib.printtype;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class TemplateLookup{

	public PrintType printType = PrintType.PT_COMMAND;
	
	public final String getConfigValue(String name, String key){
		// A leading slash makes getResourceAsStream resolve the path from the classpath root.
		String filePath = "/assets/";
        switch (printType) {
            case PT_COMMAND:
            	filePath = filePath + "printcmd.xml";
                break;
            case PT_CONFIG:
            	filePath = filePath + "printconf.xml";
                break;
            case PT_PAGEMODE:
            	filePath = filePath + "pagecmd.xml";
                break;
        }
		String value = null;
		String attrName = null;
		XmlPullParser parser;
		try (InputStream is = this.getClass().getResourceAsStream(filePath)) {
			parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				// 开始
				case XmlPullParser.START_DOCUMENT:
					break;
				// 开始元素事件
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if ("print".equals(tagName)) {
						// The first attribute of each print tag names the group that later tags
						// belong to, until the next print tag.
						attrName = parser.getAttributeValue(0);
					}

					if (attrName != null) {
						// A match in the printer's own group returns at once, while general values
						// are only remembered; if general gives A for key paper and the printer
						// gives B, the result is B whichever group comes first.
						if (attrName.equalsIgnoreCase(name)) {
							if (key.equalsIgnoreCase(tagName)) {
								// nextText reads the element's text and leaves the parser on its
								// end tag.
								value = parser.nextText();
								return value;
							}
						} else if (attrName.equalsIgnoreCase("general")) {
							if (key.equalsIgnoreCase(tagName)) {
								value = parser.nextText();
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tagName = parser.getName();
					break;
				default:
					break;
				}
				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Holds the last general value, or null if neither group has the key or the file failed to
		// parse.
		return value;
	}

	public final ArrayList getConfigValues(String name, int attrIndex) {
		String filePath = "/assets/";
		ArrayList list = new ArrayList();
		switch (printType) {
		case PT_COMMAND:
			filePath = filePath + "printcmd.xml";
			break;
		case PT_CONFIG:
			filePath = filePath + "printconf.xml";
			break;
		case PT_PAGEMODE:
			filePath = filePath + "pagecmd.xml";
			break;
		}

		XmlPullParser parser;
		try (InputStream is = this.getClass().getResourceAsStream(filePath)) {
			parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				// 开始
				case XmlPullParser.START_DOCUMENT:
					break;
				// 开始元素事件
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					// Exact, case-sensitive tag match; values come back in document order.
					if (tagName.equals(name)) {
						list.add(parser.getAttributeValue(0));
					}
					break;
				case XmlPullParser.END_TAG:
					tagName = parser.getName();
					break;
				default:
					break;
				}
				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Empty when no tag matches; after a parse error, it holds what was collected before the
		// error.
		return list;
	}
}

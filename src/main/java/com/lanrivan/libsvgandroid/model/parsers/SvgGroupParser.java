/*
 * Builds an SvgGroup from a g start tag, copying its attributes and then parsing its children with
 * the same tag dispatch the root uses, recursing for nested groups. When filters are given, each
 * group extends a slash-separated path of ids and is dropped, with its subtree skipped, unless
 * that path lies on some filter's route.
 */
package com.lanrivan.libsvgandroid.model.parsers;

import com.lanrivan.libsvgandroid.model.SvgGroup;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SvgGroupParser {

	public static SvgGroup parseme(XmlPullParser parser, String groupPathing, String... groupPathFilters)
			throws XmlPullParserException, IOException, Exception
			{
		parser.require(XmlPullParser.START_TAG, null, null);
		SvgGroup c = new SvgGroup();

		int n = parser.getAttributeCount();
		for (int i=0; i<n; i++)
			c.setAttribute(
					parser.getAttributeName(i),
					parser.getAttributeValue(i));

		if (groupPathFilters != null && groupPathFilters.length > 0) {
			// For example, "/" becomes "/layer1/" for a group whose id is layer1.
			groupPathing += c.getId() + "/";

			// discard it quickly if no match:
			boolean homed = false;

			for(int idx = 0; idx < groupPathFilters.length; idx++) {
				// The match works in both directions. Filter "/layer1/icon/" keeps the ancestor
				// "/layer1/", and filter "/layer1/" keeps the descendant "/layer1/icon/".
				if (groupPathFilters[idx].startsWith(groupPathing) ||
					groupPathing.startsWith(groupPathFilters[idx])) {
					homed = true;
					break;
				}
			}

			if (!homed) {
				// Consuming through the end tag keeps the caller's loop in step; the null return
				// tells the caller to add nothing.
				StaticParser.skipSubTree(parser);
				return null;
			}
		}

		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String tmp = parser.getName();

			if (tmp.equals("g")) {
				// Nested groups receive the already extended path.
				SvgGroup tmpg = parseme(parser, groupPathing, groupPathFilters);
				if (tmpg != null)
				    c.addItem(tmpg);
			}
			else if (tmp.equals("rect"))
				c.addItem(SvgRectParser.parseme(parser));
			else if (tmp.equals("path"))
				c.addItem(SvgPathParser.parseme(parser));
			else if (tmp.equals("circle"))
				c.addItem(SvgCircleParser.parseme(parser));
			else if (tmp.equals("ellipse"))
				c.addItem(SvgEllipseParser.parseme(parser));
			else if (tmp.equals("line"))
				c.addItem(SvgLineParser.parseme(parser));
			else if (tmp.equals("polyline"))
				c.addItem(SvgPolylineParser.parseme(parser));
			else if (tmp.equals("polygon"))
				c.addItem(SvgPolygonParser.parseme(parser));
			else {
				StaticParser.skipSubTree(parser);
			}
		}

		return c;
			}
}

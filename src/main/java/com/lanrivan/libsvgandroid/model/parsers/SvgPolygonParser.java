/*
 * Creates an SvgPolygon from the current polygon start tag, passing each attribute to setAttribute
 * and skipping the body.
 */
package com.lanrivan.libsvgandroid.model.parsers;

import com.lanrivan.libsvgandroid.model.SvgPolygon;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SvgPolygonParser {

	public static SvgPolygon parseme(XmlPullParser parser)
			throws XmlPullParserException, IOException, Exception
			{
		parser.require(XmlPullParser.START_TAG, null, null);
		SvgPolygon c = new SvgPolygon();

		int n = parser.getAttributeCount();
		for (int i=0; i<n; i++)
			c.setAttribute(
					parser.getAttributeName(i),
					parser.getAttributeValue(i));

		// The parser is left on the polygon's end tag, as the dispatching loop expects.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
				StaticParser.skipSubTree(parser);
		}
		return c;
			}

}

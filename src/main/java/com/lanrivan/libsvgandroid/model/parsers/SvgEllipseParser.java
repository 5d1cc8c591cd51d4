/*
 * Turns the current ellipse start tag into an SvgEllipse holding all of its attributes; the
 * element's body is skipped.
 */
package com.lanrivan.libsvgandroid.model.parsers;

import com.lanrivan.libsvgandroid.model.SvgEllipse;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SvgEllipseParser {

	public static SvgEllipse parseme(XmlPullParser parser)
			throws XmlPullParserException, IOException, Exception
			{
		parser.require(XmlPullParser.START_TAG, null, null);
		SvgEllipse c = new SvgEllipse();

		int n = parser.getAttributeCount();
		for (int i=0; i<n; i++)
			c.setAttribute(
					parser.getAttributeName(i),
					parser.getAttributeValue(i));

		// Any child elements are skipped so that the method returns positioned on the ellipse's
		// end tag.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
				StaticParser.skipSubTree(parser);
		}
		return c;
			}
}

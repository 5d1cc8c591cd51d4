/*
 * Copies the attributes of a line start tag into a new SvgLine and skips any nested content.
 */
package com.lanrivan.libsvgandroid.model.parsers;

import com.lanrivan.libsvgandroid.model.SvgLine;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SvgLineParser {

	public static SvgLine parseme(XmlPullParser parser)
			throws XmlPullParserException, IOException, Exception
			{
		parser.require(XmlPullParser.START_TAG, null, null);
		SvgLine c = new SvgLine();

		int n = parser.getAttributeCount();
		for (int i=0; i<n; i++)
			c.setAttribute(
					parser.getAttributeName(i),
					parser.getAttributeValue(i));

		// The method ends on the line's end tag, so the caller can move straight to the next
		// sibling.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
				StaticParser.skipSubTree(parser);
		}
		return c;
			}

}

/*
 * Produces an SvgRect from a rect start tag by copying its attributes, then skips everything
 * nested inside it.
 */
package com.lanrivan.libsvgandroid.model.parsers;

import com.lanrivan.libsvgandroid.model.SvgRect;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SvgRectParser {

	public static SvgRect parseme(XmlPullParser parser)
			throws XmlPullParserException, IOException, Exception
			{
		parser.require(XmlPullParser.START_TAG, null, null);
		SvgRect r = new SvgRect();

		int n = parser.getAttributeCount();
		for (int i=0; i<n; i++)
			r.setAttribute(
					parser.getAttributeName(i),
					parser.getAttributeValue(i));

		// The method returns with the parser on the rect's end tag, keeping the parent's loop
		// aligned.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
				StaticParser.skipSubTree(parser);
		}
		return r;
			}

}

/*
 * Turns an SVG XML document into an Svg model. The root element's attributes are copied onto the
 * Svg, and each direct child is handed by tag name to a matching element parser. Unknown elements
 * are skipped along with their subtrees. Group path filters are passed down to SvgGroupParser,
 * starting from the path "/". The parseInput helpers build the pull parser from a stream or string
 * and then construct a StaticParser, which stores the display density in the shared Density
 * singleton before parsing starts.
 */
package com.lanrivan.libsvgandroid.model.parsers;

import android.content.Context;

import com.lanrivan.libsvgandroid.model.Svg;
import com.lanrivan.libsvgandroid.model.SvgGroup;
import com.lanrivan.libsvgandroid.model.util.Density;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class StaticParser {

	/**
	 * Created once when the class loads and shared by every createXmlPullParser call; if creation
	 * fails, loading the class fails with IllegalStateException.
	 */
	static private XmlPullParserFactory mFactory;

	static {
		try {
			mFactory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			throw new IllegalStateException("Could not create an xml parser factory!");
		}
	}

	public StaticParser(Context ctx) {
		// This overwrites the process-wide density each time a StaticParser is built, so the most
		// recently used context's density wins.
		Density.get().DENSITY = ctx.getResources().getDisplayMetrics().density;
	}

	public Svg parse(XmlPullParser parser, String... groupPathFilters) throws Exception {

		Svg sf = new Svg();
		try {
			// Runs only for a parser that has not yet advanced: it moves to the root element, and
			// a root named "error" is thrown with its text as the message. Otherwise the parser
			// must already sit on the root start tag.
			if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
				parser.nextTag();
				if (parser.getName().equals("error")) {
					throw new Exception(parser.nextText());
				}
			}

			int n = parser.getAttributeCount();
			for (int i=0; i<n; i++)
				sf.setAttribute(

						parser.getAttributeName(i),
						parser.getAttributeValue(i));

			// Each child parser must return with the parser on that child's end tag, so that
			// nextTag reaches the next sibling; the loop stops at the root's end tag.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				if (tagName.equals("g")) {
					// A null result means the filters rejected the group and its subtree was
					// already consumed.
					SvgGroup tmp = SvgGroupParser.parseme(parser, "/", groupPathFilters);
					if (tmp != null)
						sf.addItem(tmp);
				}
				else if (tagName.equals("rect"))
					sf.addItem(SvgRectParser.parseme(parser));
				else if (tagName.equals("path"))
					sf.addItem(SvgPathParser.parseme(parser));
				else if (tagName.equals("circle"))
					sf.addItem(SvgCircleParser.parseme(parser));
				else if (tagName.equals("ellipse"))
					sf.addItem(SvgEllipseParser.parseme(parser));
				else if (tagName.equals("line"))
					sf.addItem(SvgLineParser.parseme(parser));
				else if (tagName.equals("polyline"))
					sf.addItem(SvgPolylineParser.parseme(parser));
				else if (tagName.equals("polygon"))
					sf.addItem(SvgPolygonParser.parseme(parser));
				else {
					// Unlisted elements are consumed whole so that their children are not read as
					// root children.
					skipSubTree(parser);
				}

			}

			return sf;
		}
		catch (IOException e) {
			// Only the message is carried over into the plain Exception.
			throw new Exception(e.getMessage());
		}
		catch (XmlPullParserException e) {
			throw new Exception(e.getMessage());
		}
	}



	static public void skipSubTree(XmlPullParser parser)
			throws XmlPullParserException, IOException
			{
		// Level counts open elements. For example, starting at <defs>: <a> gives 2, </a> gives 1,
		// </defs> gives 0. The method stops on the matching end tag, which is the position
		// callers' nextTag loops need.
		parser.require(XmlPullParser.START_TAG, null, null);
		int level = 1;
		while (level > 0) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.END_TAG)
				--level;
			else if (eventType == XmlPullParser.START_TAG)
				++level;
		}
			}

	static public final XmlPullParser createXmlPullParser(InputStream streamIn) {
		try {
			XmlPullParser  parser = mFactory.newPullParser();
			// A null encoding lets the parser detect it; any failure becomes a message-less
			// IllegalArgumentException.
			parser.setInput(streamIn, null);
			return parser;
		} catch (XmlPullParserException e) {
			throw new IllegalArgumentException();
		} catch (Exception e) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * With no filters given, every group is kept.
	 */
	static public Svg parseInput(Context ctx, InputStream inputStream, String... groupPathFilters) throws Exception {
		XmlPullParser xmlparser = createXmlPullParser(inputStream);
		StaticParser parser = new StaticParser(ctx);
		return parser.parse(xmlparser, groupPathFilters);
	}

	static public Svg parseInput(Context ctx, String inputString, String... groupPathFilters) throws Exception {
		InputStream inputStream = new ByteArrayInputStream(inputString.getBytes("UTF-8"));
		return parseInput(ctx, inputStream, groupPathFilters);
	}
}

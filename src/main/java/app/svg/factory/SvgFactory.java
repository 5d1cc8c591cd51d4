/*
 * Turns SVG text into a tree of SvgGroup and shape nodes by walking pull-parser events depth
 * first. createViewport reads the root's attributes, parseChildren dispatches each child by tag,
 * and parseGroup recurses while extending the slash-separated path the filters are tested against.
 * Every helper leaves the parser on the END_TAG of the element it was given, and parseChildren
 * relies on that to read the next sibling.
 */
package app.svg.factory;

import android.content.Context;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.render.DisplayScale;
import app.svg.PathElement;
import app.svg.PolygonElement;
import app.svg.PolylineElement;
import app.svg.RectElement;
import app.svg.SvgCircle;
import app.svg.SvgEllipse;
import app.svg.SvgGroup;
import app.svg.SvgLine;
import app.svg.SvgNode;
import app.svg.SvgViewport;

/**
 * Reads SVG text into an SvgViewport tree with an XmlPullParser, after the old
 * com.lanrivan.libsvgandroid parsers. Every attribute goes to the node's applyAttribute; unknown
 * elements are skipped with their subtree. With group path filters, a group ("/id/" under its
 * parents) is kept only when a filter starts with its path or its path starts with a filter.
 */
public class SvgFactory {

	public static SvgViewport createViewport(Context c, String svgText, String... groupPathFilters) throws Exception {
		// Process-wide state written before any node exists; the density from the last context
		// passed wins.
		DisplayScale.getInstance().density = c.getResources().getDisplayMetrics().density;

		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(svgText));

		SvgViewport viewport = new SvgViewport();
		// Moves to the root element's START_TAG. Its name is not checked; only its attributes are
		// read into the viewport.
		parser.nextTag();
		applyAttributes(parser, viewport);
		parseChildren(parser, viewport, "/", groupPathFilters);
		return viewport;
	}

	/**
	 * Reads children until the parent's END_TAG.
	 */
	private static void parseChildren(XmlPullParser parser, SvgGroup parent, String groupPathing, String... groupPathFilters)
			throws XmlPullParserException, IOException {
		// nextTag skips whitespace but throws on other text, so text content between elements
		// makes the parse fail.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String tagName = parser.getName();
			SvgNode node;
			if (tagName.equals("g")) {
				node = parseGroup(parser, groupPathing, groupPathFilters);
				if (node != null)
					parent.addChild(node);
				// parseGroup has already consumed the group up to its END_TAG, whether it was kept
				// or skipped.
				continue;
			}
			else if (tagName.equals("rect"))
				node = new RectElement();
			else if (tagName.equals("line"))
				node = new SvgLine();
			else if (tagName.equals("path"))
				node = new PathElement();
			else if (tagName.equals("polygon"))
				node = new PolygonElement();
			else if (tagName.equals("polyline"))
				node = new PolylineElement();
			else if (tagName.equals("circle"))
				node = new SvgCircle();
			else if (tagName.equals("ellipse"))
				node = new SvgEllipse();
			else {
				// Unknown tags such as text are dropped together with everything inside them.
				skipSubTree(parser);
				continue;
			}
			applyAttributes(parser, node);
			// Shapes take no children here. Anything nested is discarded, leaving the parser on
			// the shape's END_TAG.
			skipChildren(parser);
			parent.addChild(node);
		}
	}

	/**
	 * Returns null when the group matches no filter; its subtree is then consumed.
	 */
	private static SvgGroup parseGroup(XmlPullParser parser, String groupPathing, String... groupPathFilters)
			throws XmlPullParserException, IOException {
		SvgGroup group = new SvgGroup();
		applyAttributes(parser, group);

		// Without filters every group is kept, and the path is never extended.
		if (groupPathFilters != null && groupPathFilters.length > 0) {
			groupPathing += group.getId() + "/";
			boolean homed = false;
			for (String filter : groupPathFilters) {
				// Example with the filter "/root/group::continents". A top group "root" gets the
				// path "/root/", which is a prefix of the filter, so it is kept to reach deeper.
				// Its child "group::continents" gets "/root/group::continents/", which starts with
				// the filter, so it and all its subgroups are kept. A sibling "other" matches
				// neither way and is skipped.
				if (filter.startsWith(groupPathing) || groupPathing.startsWith(filter)) {
					homed = true;
					break;
				}
			}
			if (!homed) {
				skipSubTree(parser);
				return null;
			}
		}

		parseChildren(parser, group, groupPathing, groupPathFilters);
		return group;
	}

	private static void applyAttributes(XmlPullParser parser, SvgNode node) {
		int n = parser.getAttributeCount();
		for (int i = 0; i < n; i++)
			node.applyAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
	}

	private static void skipChildren(XmlPullParser parser) throws XmlPullParserException, IOException {
		while (parser.nextTag() == XmlPullParser.START_TAG)
			skipSubTree(parser);
	}

	/**
	 * Precondition: the parser is on a START_TAG; returns on its matching END_TAG.
	 */
	private static void skipSubTree(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, null);
		// Depth counter: nested START_TAGs raise it and END_TAGs lower it, while other events are
		// ignored. The loop stops on the END_TAG matching the starting tag.
		int level = 1;
		while (level > 0) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.END_TAG)
				--level;
			else if (eventType == XmlPullParser.START_TAG)
				++level;
		}
	}
}

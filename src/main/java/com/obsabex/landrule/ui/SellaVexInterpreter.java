package com.obsabex.landrule.ui;

import android.content.Context;
import android.graphics.Color;

import com.lanrivan.libsvgandroid.model.Svg;
import com.lanrivan.libsvgandroid.model.SvgGroup;
import com.lanrivan.libsvgandroid.model.SvgItem;
import com.lanrivan.libsvgandroid.model.SvgLine;
import com.lanrivan.libsvgandroid.model.SvgRect;
import com.obsabex.landrule.util.MapDownloader;
import com.obsabex.landrulemodel.types.Continent;
import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.Territory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Interprets a map in a format and has a reference to an svg object so that its players
 * can be rendered as well.
 */
public class SellaVexInterpreter {

	/**
	 * Only children of this group are read as continents. Each child must be a group whose id is
	 * parsed by continentFromSvgId.
	 */
	public static final String SVG_GROUP_CONTINENTS = "group::continents";
	/**
	 * Children of this group must all be lines. Each line's two end points must fall inside two
	 * different territory rects.
	 */
	public static final String SVG_GROUP_NEIGHBORS = "group::neighbors";
	/**
	 * The value reads as a flag: if an element with this id exists at all, pan wrapping is turned
	 * off.
	 */
	public static final String SVG_ALLOW_PAN_WRAPPING = "allowPanWrappingFalse";
	
	//interpreted board with game rules/etc
	private final SellaVex mBoard;
	//svg data so that territory states can be rendered onto the map
	private final Svg mSvg;
	/**
	 * Keyed by the parsed territory name, with spaces and commas, not the raw svg id. A repeated
	 * name overwrites the earlier rect.
	 */
	private final Map<String,SvgRect> mSvgTerritoryRects;
	private final boolean mAllowPanWrapping;

	/**
	 * Constructor to fully load and interpret a map from it's name. Throws if the map cannot be parsed.
	 * 
	 * @param mapName Base map name of map you want.
	 * @throws Exception When the map cannot be parsed or interpreted.
	 */
	public SellaVexInterpreter(Context context, String mapName, boolean doFullMapParse) throws Exception {
		
		mBoard = new SellaVex();
		//do a full parse of the svg file
		if (doFullMapParse) {
			// A full parse loads every element. The light parse below keeps only the three paths
			// the rest of this constructor reads.
			mSvg = MapDownloader.parseMapFromDownloadsFolderSvg(context, mapName);
		} else {
			//do a lighter parse limited to the continents, neighbors and flag elements
			mSvg = MapDownloader.parseMapFromDownloadsFolderSvg(context, mapName, "/root/"+SVG_GROUP_CONTINENTS, "/root/"+SVG_GROUP_NEIGHBORS, "/flags/"+SVG_ALLOW_PAN_WRAPPING);
		}
		// Must exist before the neighbor pass, because getIntersectedRect searches it.
		mSvgTerritoryRects = new HashMap<String,SvgRect>();
		
		String authorString = "not yet implemented";
		
		mBoard.setName(mapName);
		mBoard.setAuthorName(authorString);
	
		
		//parse/interpret continents/territories from the svg.
		//We can do all of this from the root group group::continents.
		
		//lookup continent group and throw error if we cannot
		SvgGroup groupContinents = mSvg.optFindGroupById(SVG_GROUP_CONTINENTS);
		if (groupContinents == null) {
			throw new Exception("Error parsing map, could not find group: "+SVG_GROUP_CONTINENTS);
		}
		
		//read all continents into a continent variable
		for (int i = 0; i < groupContinents.getChildCount(); ++i) {
			
			//read continent entity from svg
			if (!(groupContinents.getChildAt(i) instanceof SvgGroup)) {
				// Any non-group child fails the whole load rather than being skipped.
				throw new Exception("Error parsing map, item("+i+") under continents group was not itself a group.");
			}
			SvgGroup groupContinent = (SvgGroup)groupContinents.getChildAt(i); //get toplevel group, need its name to parse id
			Continent continent = continentFromSvgId(groupContinent.getId()); //read in continent id
			
			//read all territories from the continent into a continent variable
			for (int j = 0; j < groupContinent.getChildCount(); ++j) {
				
				//read territory entity from svg
				SvgItem itemTerritory = groupContinent.getChildAt(j);
				if (!(itemTerritory instanceof SvgRect)) {
					// Only rects can be territories, since their cached bounds are later used for
					// hit tests and chip placement.
					throw new Exception("Error parsing map, territory("+i+", "+j+") was not an SvgRect.");
				}
				// The territory name comes from the rect's id. Two rects with the same decoded
				// name collide in mSvgTerritoryRects.
				Territory territory = territoryFromSvgId(itemTerritory.getId());


				//keep reference to the svgrect that has a part of this territory, we can
				//use this later with the "neighbor" info in the svg to join two territories
				//and create a graph for the territories and ultimately what paths are passable between territories
				mSvgTerritoryRects.put(territory.getName(), (SvgRect)itemTerritory);
				
				//add territory to continent
				continent.addTerritory(territory);

				//the continent color is taken from the territory's fill color
				mBoard.setContinentColor(continent.getName(), Color.rgb(itemTerritory.getFillR(), itemTerritory.getFillG(), itemTerritory.getFillB()));
			}
			
			//finally, add the continent to the board
			mBoard.addContinent(continent);
		}
		
		//cache various info about our board to speed up drawing/etc
		mSvg.cacheData();
		
	
		//post parse of continents, automatically add all of the territory neighbors
		SvgGroup neighbors = mSvg.optFindGroupById(SVG_GROUP_NEIGHBORS);
		if (neighbors == null) {
			throw new Exception("Could not find "+SVG_GROUP_NEIGHBORS+" group element.");
		}
		// The child count is read once. Every child is checked, and the first bad one aborts the
		// load.
		for (int i = 0, count = neighbors.getChildCount(); i < count; ++i)
		{
			SvgItem item = neighbors.getChildAt(i);
			if (item == null || !(item instanceof SvgLine)) {
				throw new Exception(SVG_GROUP_NEIGHBORS+" group child["+i+"] not an instance of SvgLine.");
			}
			
			//intersect the line endpoints with click rects in the svg to determine which
			//territories this line connects together
			float[] pts = ((SvgLine)item).getCachedPosition();
			// Points are laid out as x0, y0, x1, y1. If rects overlap, whichever comes first in
			// HashMap order wins.
			Map.Entry<String, SvgRect> rc0 = getIntersectedRect(pts[0], pts[1]);
			Map.Entry<String, SvgRect> rc1 = getIntersectedRect(pts[2], pts[3]);
			if (rc0 == null || rc1 == null) {
				throw new Exception(
					"Territory connection line["+i+"] could not find intersected click rects for end points " +
					"["+(rc0 == null ? "null" : rc0.getKey())+", "+(rc1 == null ? "null" : rc1.getKey())+"] " +
					"points["+pts[0]+","+pts[1]+"  "+pts[2]+","+pts[3]+"].");
			}
			// A line whose two ends land in one territory would make that territory its own
			// neighbor, so it is rejected.
			if (rc0.getKey().equals(rc1.getKey())) {
				throw new Exception("Territory connection line["+i+"] has both endpoints within the same territory ("+rc0.getKey()+", "+rc1.getKey()+").");
			}
			
			//establish territory relationship
			mBoard.getTerritory(rc0.getKey()).addNeighbor(rc1.getKey());
			mBoard.getTerritory(rc1.getKey()).addNeighbor(rc0.getKey());
		}
		
		//create a mapping between territory name and an index.
		//this only needs to occur here after we're done adding continents.
		mBoard.generateTerritoryIndexMapping();
		
		//check/interpret connections between continents.
		mBoard.getChokepoints();
		
		//pan wrapping is allowed unless the allowPanWrappingFalse flag element is present
		mAllowPanWrapping = mSvg.findItemById(SVG_ALLOW_PAN_WRAPPING) == null;
		
	} //end constructor

	/**
	 * A svg group id designates a continent like so:
	 * name::bonus
	 * where underscores in the name become spaces and "_x2C_" becomes a comma.
	 * @param svgId The name of the svg group item you want to parse into a continent object.
	 * @return A continent.
	 * @throws Exception When the bonus value is not a number.
	 */
	private static Continent continentFromSvgId(final String svgId) throws Exception {
		//it should look like: name::bonus, the bonus is optional
		String[] tokens = svgId.split("::");
		// The bonus is optional. For example, "North_America::5" gives the name "North America"
		// and a bonus of 5. A non-numeric bonus throws NumberFormatException. Extra "::" parts are
		// ignored.
		String name = tokens[0];
		// "_x2C_" must be replaced before "_"; otherwise its underscores would turn into spaces
		// first and the comma would be lost.
		name = name.replace("_x2C_", ",");
		name = name.replace("_", " ");

		Continent continent = new Continent();
		continent.setName(name);
		if (tokens.length > 1) {
			continent.setBonusValue(Integer.parseInt(tokens[1]));
		}
		//TODO: Support a labeling scheme for sub-regions
		return continent;
	}
	
	/**
	 * A svg item id designates a territory by its name, where underscores
	 * become spaces and "_x2C_" becomes a comma.
	 * @param svgId The name of the svg item you want to parse into a territory object.
	 * @return A territory.
	 */
	private static Territory territoryFromSvgId(final String svgId) throws Exception {
		String name = svgId;
		// The same ordering rule as for continents: "_x2C_" is handled before "_".
		name = name.replace("_x2C_", ",");
		name = name.replace("_", " ");
		
		Territory territory = new Territory();
		territory.setName(name);
		//TODO: Support a labeling scheme for sub-regions?

		return territory;
	}
	
	/**
	 * Given a location on the map board, return its intersected rect and the key
	 * where you can find that rectangle in the element map.
	 * 
	 * @param x (in svg points)
	 * @param y (in svg points)
	 * @return NULL if the territory does not exist, else the key-value map entry containing the rectangle that you were looking for.
	 */
	public Map.Entry<String, SvgRect> getIntersectedRect(float x, float y) {
		Map.Entry<String, SvgRect> match = null;
		for (Iterator<Map.Entry<String, SvgRect>> it = mSvgTerritoryRects.entrySet().iterator(); it.hasNext(); ) {
		  Map.Entry<String, SvgRect> it2 = it.next();
		  // Tested against the rect's cached bounds, so cacheData must already have run. Iteration
		  // is in HashMap order.
		  if (it2.getValue().getCachedPosition().contains(x, y)) {
			  return it2;
		  }
		}
		// Null when no rect contains the point.
		return match;
	}
	
	public SellaVex getSellaVex() {
		return mBoard;
	}
	
	public Svg getSvg() {
		return mSvg;
	}

	public Map<String,SvgRect> getTerritoryRects() {
		// Returns the live internal map, not a copy.
		return mSvgTerritoryRects;
	}
	
	public boolean getAllowPanWrapping() {
		return mAllowPanWrapping;
	}

} //end interpretmap

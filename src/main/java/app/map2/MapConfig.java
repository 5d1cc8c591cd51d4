/*
 * Builds a SellaVex board from a parsed SVG map in one constructor pass. Each child group of
 * group::continents becomes a Continent, and its rect children become Territories and click rects.
 * Each line or two-command path in group::neighbors then links the two territories whose rects
 * contain its endpoints, and group::fortresses marks fortress territories. Marker ids set the pan
 * and vertical-scale values. readChipSizes is a separate call, and the chip-size getters return 0
 * until it has run.
 */
package app.map2;

import android.graphics.Color;
import android.text.TextUtils;

import com.obsabex.landrulemodel.types.Continent;
import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.Territory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.svg.PathCommand;
import app.svg.PathElement;
import app.svg.RectElement;
import app.svg.SvgGroup;
import app.svg.SvgLine;
import app.svg.SvgNode;
import app.svg.SvgViewport;

/**
 * Builds a SellaVex from an SVG map: continents with territory rects, neighbor lines, optional
 * fortresses and map-wide flags.
 */
public class MapConfig {

	private final SellaVex board;
	private final SvgViewport document;
	/**
	 * Maps a territory name to its rect. A later rect whose id yields the same name replaces the
	 * earlier entry, and findTerritoryAt searches only these rects.
	 */
	private final Map clickRects;
	private final boolean panWrapping;
	private final boolean unboundPanHorizontal;
	private final boolean unboundPanVertical;

	private final float verticalScale;
	private float chipSize;
	private float worldChipSize;

	// Parsing errors are thrown as checked exceptions without being declared.
	public MapConfig(String name, SvgViewport document) {
		try {
			this.document = document;
			this.board = new SellaVex();
			this.clickRects = new HashMap(); // clickRects: HashMap<String,RectElement>
			this.board.setName(name);
			this.board.setAuthorName("not yet implemented");
			SvgGroup continentsElements = this.document.findGroup("group::continents");
			if(continentsElements == null) {
				throw new Exception("Error parsing map, could not find group: group::continents");
			} else {
				int i1 = 0;
				while(i1 < continentsElements.getChildCount()) {
					if(!(continentsElements.getChild(i1) instanceof SvgGroup)) {
						throw new Exception("Error parsing map, item(" + i1 + ") under continents group was not itself a group.");
					} else {
						SvgGroup continentElements = (SvgGroup)continentsElements.getChild(i1);
						// The continent is created from the group id before its rects are read, so
						// every territory and color below is filed under its name.
						Continent continent = MapConfig.parseContinent(continentElements.getId());
						int i2 = 0;
						while(i2 < continentElements.getChildCount()) {
							SvgNode el = continentElements.getChild(i2);
							if(!(el instanceof RectElement)) {
								throw new Exception("Error parsing map, territory(" + i1 + ", " + i2 + ") was not an SvgRect.");
							} else {
								Territory territory = MapConfig.createTerritory(el.getId());
								this.clickRects.put(territory.getName(), (RectElement) el);
								continent.addTerritory(territory);
								// Color stays 0 when there is no fill attribute and no fill in the
								// style; a fill of r=255, g=0, b=0 packs to 0xFFFF0000.
								int color = 0;
								if(el.isFilled()) {
									color = MapConfig.packColor(el.getFillRed(), el.getFillGreen(), el.getFillBlue());
								} else if(!TextUtils.isEmpty(el.getStyle())) {
									String fillHex = el.getFillFromStyle();
									if(fillHex != null) {
										color = MapConfig.parseHexColor(fillHex);
									}
								}
								// Called once per rect with the same continent name.
								this.board.setContinentColor(continent.getName(), color);

								++i2;
							}
						}

						this.board.addContinent(continent);
						++i1;
					}
				}
			}

			// Bounds are computed before any neighbor endpoint is hit-tested against rect bounds.
			this.document.computeBounds();
			SvgGroup neighbors = this.document.findGroup("group::neighbors");
			if(neighbors == null) {
				throw new Exception("Could not find group::neighbors group element.");
			} else {
				int i;
				float y2;
				float x2;
				for(i = 0; i < neighbors.getChildCount(); ++i) {
					float y1;
					float x1;
					SvgNode svgNode = neighbors.getChild(i);
					if(svgNode instanceof SvgLine) {
						// Coordinates are read in the order x1, y1, x2, y2.
						float[] coords = ((SvgLine)svgNode).getCoords();
						x1 = coords[0];
						y1 = coords[1];
						x2 = coords[2];
						y2 = coords[3];
					} else {
						if(!(svgNode instanceof PathElement)) {
							throw new Exception("group::neighbors group child[" + i + "] not an instance of SvgLine, found: "
								+ svgNode.getClass().getSimpleName());
						}
						((PathElement)svgNode).computeBounds();
						// A path must hold exactly an 'M' command followed by a lowercase 'l'
						// command; each command's first point gives one endpoint.
						List commands = ((PathElement)svgNode).getCommands();
						if(commands.size() != 2) {
							throw new Exception("Expected curve size is not two: " + commands.size());
						}
						PathCommand start = (PathCommand)commands.get(0);
						if(start.getType() != 'M') {
							throw new Exception("Excepted curve start of \'M\', got: \'" + start.getType() + "\'.");
						}
						PathCommand end = (PathCommand)commands.get(1);
						if(end.getType() != 'l') {
							throw new Exception("Excepted curve start of \'l\', got: \'" + end.getType() + "\'.");
						}
						x1 = start.getPoint(0);
						y1 = start.getPoint(1);
						x2 = end.getPoint(0);
						y2 = end.getPoint(1);
					}
					// Each endpoint resolves to the first rect in the map's iteration order that
					// contains it. Both must resolve, and to different territories, or parsing
					// fails.
					Map.Entry entry1 = this.findTerritoryAt(x1, y1);
					Map.Entry entry2 = this.findTerritoryAt(x2, y2);
					if(entry1 != null && entry2 != null) {
						if(((String)entry1.getKey()).equals(entry2.getKey())) {
							throw new Exception("Territory connection line[" + i + "] has both endpoints within the same territory (" + ((String)entry1.getKey()) + ", " + ((String)entry2.getKey()) + ").");
						}
						// The link is added in both directions, so neighbor lists stay symmetric.
						this.board.getTerritory((String)entry1.getKey()).addNeighbor((String)entry2.getKey());
						this.board.getTerritory((String)entry2.getKey()).addNeighbor((String)entry1.getKey());
					} else {
						throw new Exception("Territory connection line[" + i + "] could not find intersected click rects for end points [" + (entry1 == null ? "null" : (String)entry1.getKey()) + ", " + (entry2 == null ? "null" : (String)entry2.getKey()) + "] points[" + x1 + "," + y1 + "  " + x2 + "," + y2 + "].");
					}
				}
				SvgGroup group = this.document.findGroup("group::fortresses");
				if(group != null) {
					i = 0;
					while(i < group.getChildCount()) {
						// Ids use _x5F_ for spaces, so fortress_x5F_Red_x5F_Hills becomes "Red
						// Hills", which must equal an existing territory name.
						String fortressId = group.getChild(i).getId().replace("fortress_x5F_", "")
								.replace("_x5F_", " ");
						Territory fortressTerritory = this.board.getTerritory(fortressId);
						if(fortressTerritory == null) {
							throw new Exception("Fortress id \'" + fortressId + "\' does not have a matching teritory with the same ID.");
						}
						fortressTerritory.setIsFortress(true);
						++i;
					}
				}
			}

			// Scan for map-wide properties
			this.panWrapping = this.document.findById("allowPanWrappingFalse") == null;
			this.unboundPanHorizontal = this.document.findById("allowUnboundPanHorizontal") != null;
			this.unboundPanVertical = this.document.findById("allowUnboundPanVertical") != null;

			List verticalScaleElements = new ArrayList();
			this.document.collectById("scaleVertical", verticalScaleElements);
			float verticalScale = 0f;
			if (verticalScaleElements.size() > 0) {
				try {
					// The scale comes from the first matching id after its prefix, so
					// scaleVertical_x5F_1.5 gives 1.5. A missing element or an unparsable number
					// leaves 0.
					verticalScale = Float.parseFloat(((SvgNode) verticalScaleElements.get(0)).getId()
							.replace("scaleVertical_x5F_", ""));
				} catch (Exception e) {
				}
			}
			this.verticalScale = verticalScale;

			// Runs only after every territory and neighbor link has been added.
			this.board.generateTerritoryIndexMapping();

			this.board.getChokepoints();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Ids have the form name::bonus, so South_America::3 gives the name "South America" and bonus
	 * 3. Without "::" no bonus is set, and a non-integer bonus throws NumberFormatException.
	 */
	private static Continent parseContinent(String id) {
		String[] arr = id.split("::");
		String name  = arr[0].replace("_x2C_", ",").replace("_", " ");
		Continent continent = new Continent();
		continent.setName(name);
		if (arr.length > 1) {
			continent.setBonusValue(Integer.parseInt(arr[1]));
		}

		return continent;
	}

	public static int packColor(int r, int g, int b) {
		// Alpha is fixed at 255, so (255, 128, 0) gives 0xFFFF8000. Components above 255 spill
		// into the higher bytes.
		return (255 << 24) | (r << 16) | (g << 8) | b; // equivalent to Color.rgb(int,int,int);
	}

	private static int parseHexColor(String hex) {
		// Only strings starting with '#' are parsed, and any other input or parse failure yields
		// 0. Alpha is forced to 255, so #80FF0000 gives 0xFFFF0000.
		if(hex != null && hex.startsWith("#")) {
			try {
				int color2 = Color.parseColor(hex);
				return Color.argb(255, Color.red(color2), Color.green(color2), Color.blue(color2));
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	private static Territory createTerritory(String id) {
		// Uses the same decoding as continent names: _x2C_ becomes a comma, then each remaining
		// underscore becomes a space.
		id = id.replace("_x2C_", ",").replace("_", " ");
		Territory territory = new Territory();
		territory.setName(id);
		return territory;
	}

	/**
	 * A missing chipSize rect leaves chipSize at 0, but a missing chipSizeInWorldCoords rect
	 * throws. Both values are the rect widths.
	 */
	public void readChipSizes() {
		SvgNode chipNode = this.document.findById("chipSize");
		this.chipSize = chipNode instanceof RectElement ?
				((RectElement)chipNode).getBounds().width() : 0;

		SvgNode worldChipSize = this.document.findById("chipSizeInWorldCoords");
		if (worldChipSize instanceof RectElement) {
			this.worldChipSize = ((RectElement)worldChipSize).getBounds().width();
		} else {
			throw new IllegalStateException("Missing chip size element in map for: " + this.board.getName());
		}
	}

	public boolean isPanWrapping() {
		return this.panWrapping;
	}

	public boolean isUnboundPanHorizontal() {
		return this.unboundPanHorizontal;
	}

	public boolean isUnboundPanVertical() {
		return this.unboundPanVertical;
	}

	/**
	 * Scans the rects linearly and returns null when no rect contains the point.
	 */
	public Map.Entry findTerritoryAt(float x, float y) {
		for (Map.Entry territory2 : (Set<Map.Entry>) this.clickRects.entrySet()) {
			if (((RectElement)territory2.getValue()).getBounds().contains(x, y)) {
				return territory2;
			}
		}
		return null;
	}

	public SellaVex getBoard() {
		return this.board;
	}

	public float getChipSize() {
		return this.chipSize;
	}

	public float getWorldChipSize() {
		return this.worldChipSize;
	}

	public float getVerticalScale() {
		return this.verticalScale;
	}

	public SvgViewport getDocument() {
		return this.document;
	}

	/**
	 * Returns the internal map itself, not a copy, so any change affects findTerritoryAt.
	 */
	public Map<String, RectElement> getClickRects() {
		return this.clickRects;
	}

	/**
	 * The cast to T is erased at runtime, so the original Throwable, checked or not, propagates
	 * unwrapped. The RuntimeException return type lets callers write throw sneakyThrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

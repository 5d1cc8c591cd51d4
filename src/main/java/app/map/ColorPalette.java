/*
 * Maps player colors to display names and picks colors not yet taken. colorValues and colorNames
 * are parallel arrays matched by index, and every lookup scans them linearly. colorOrder sets the
 * preference order used when choosing a first free color.
 */
package app.map;

import java.util.ArrayList;
import java.util.List;

public abstract class ColorPalette {

	public static final int[] colorValues = {0xFFEB4C6F, 0xFFFF7538, 0xFF6699CC, 0xFF71BC78, 0xFFFFF44F, 
		 							 		0xFFAE7DB9, 0xFFDEAA88, 0xFFFFFFFF, 0xFFFFAACC, 0xFF77DDE7,
								     		0xFFFFA474, 0xFFB2EC5D, 0xFFE6E6FA, 0xFF9C9C1A, 0xFFFFD700,
								     		0xFFC37E7E, 0xFFBCD992, 0xFFDCDCDC, 0xFFEDCFA6, 0xFF16B7B7};
	public static final String[] colorNames = {"Red","Orange","Blue","Green","Yellow","Purple","Brown","White",
            					 "Pink","Turquoise","Tangerine","Lime","Lavendar","Olive","Gold","Crimson","Mint",
            					 "Grey","Tan","Teal"};
	/**
	 * These entries are indices into colorValues, tried from left to right by getFirstUnusedColor.
	 */
	private static final int[] colorOrder = {0,3,4,2,7,2,6,1,5,8,9,10,11,12,13,14,15,16,17,18,19};
	
	public static String getColorName(int color) {
		for(int i = 0; i < colorValues.length; i++)
        	if(colorValues[i] == color)
        		return colorNames[i];
        // Returns null for any value not in the palette, including the same color with a different
        // alpha.
        return null;
	}
	
	/** Get all unused colors for a given set of colors */
	public static final List<Integer> getUnusedColors(List<Integer> colorsUsed) {
	    List<Integer> colorsUnused = new ArrayList<Integer>();
        // The result follows palette order, not colorOrder. It is empty when every palette color
        // is already used.
        for(int i = 0; i < colorValues.length; i++)
        	if(!colorsUsed.contains(colorValues[i]))
        		colorsUnused.add(colorValues[i]);
        return colorsUnused;
	}
	
	public static final List<String> getUnusedColorNames(List<Integer> colorsUsed) {
	    List<String> colorsUnused = new ArrayList<String>();
        for(int i = 0; i < colorValues.length; i++)
        	if(!colorsUsed.contains(colorValues[i]))
        		colorsUnused.add(colorNames[i]);
        return colorsUnused;
	}
	
	public static int getFirstUnusedColor(List<Integer> colorsUsed) {
		for(int i = 0; i < colorOrder.length; i++) {
			boolean found = false;
			int ci = colorOrder[i];
			// For example, if colorsUsed holds only colorValues[0], index 0 is found and skipped,
			// then index 3 is not found, so colorValues[3] is returned.
			for(int j = 0; j < colorsUsed.size(); j++)
				if(colorValues[ci] == colorsUsed.get(j).intValue()) {
					found = true;
					break;
				}
			if(!found) {
				return colorValues[ci];
			}
		}
		// 0 is returned when every ordered color is already used.
		return 0;
	}
}

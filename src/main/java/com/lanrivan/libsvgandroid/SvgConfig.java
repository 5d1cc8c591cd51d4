/*
 * Static, mutable global flags; shape drawing reads the stroke-width scaling flag.
 */
package com.lanrivan.libsvgandroid;

public class SvgConfig {

	static public boolean MULTIPLY_STROKE_WIDTH_BY_SCALE = true;
	
	static public boolean DEBUG = false;

}

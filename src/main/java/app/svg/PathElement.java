/*
 * Parses an SVG path "d" string into a list of PathCommand entries, making relative and shorthand
 * forms absolute as it goes, then turns that list into an android Path and paints it.
 * applyAttribute fills the list through applyCommand, which tracks the current point.
 * computeBounds must run after parsing and before draw, because it rebuilds the Path from the list
 * using the node's origin, translation, scale, rotation and pivot. draw fills and/or strokes that
 * Path, and logs a warning instead of drawing when computeBounds has not yet built one.
 */
package app.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;

import com.lanrivan.libsvgandroid.SvgConfig;

import java.util.ArrayList;
import java.util.List;

public class PathElement extends SvgNode {

	/**
	 * Parsed commands in path order, with coordinates already absolute. The 's' and 'S' handlers
	 * read the last entry to reflect its control point. applyAttribute only appends and never
	 * clears, so a second "d" value adds to the list rather than replacing it.
	 */
	private List commands = new ArrayList();
	private Path path;

	@Override
	public void computeBounds() {
		// Rebuilt from scratch on every call so repeated layout passes don't stack segments onto
		// an old Path.
		path = new Path();
		PointF currentPoint = new PointF(0, 0);
		for(Object o : commands) {
			PathCommand pathCommand = (PathCommand) o;
			// Each command starts from the point the previous one returned, beginning at (0,0).
			// The node's scale is passed as the single product scaleX * scaleY.
			currentPoint = pathCommand.addToPath(currentPoint, originX + translateX, originY + translateY, scaleX * scaleY, rotation + rotationOffset, pivotX, pivotY, path);
		}
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		if(!visible) {
			return;
		}
		if(path != null) {
			// Fill is painted before stroke so the outline sits on top. The paint is reset for
			// each pass so settings from the caller or the fill pass don't carry into the stroke.
			if(filled) {
				paint.reset();
				paint.setAntiAlias(true);
				paint.setStyle(Style.FILL);
				paint.setARGB(opacity, red, green, blue);
				canvas.drawPath(path, paint);
			}
			if(stroked) {
				paint.reset();
				paint.setAntiAlias(true);
				paint.setStyle(Style.STROKE);
				paint.setARGB(strokeAlpha, strokeRed, strokeGreen, strokeBlue);
				// With SvgConfig.MULTIPLY_STROKE_WIDTH_BY_SCALE set, a width of 2 at scaleX 3 and
				// scaleY 1 draws 6 units wide; otherwise it stays 2.
				paint.setStrokeWidth(strokeWidth * (SvgConfig.MULTIPLY_STROKE_WIDTH_BY_SCALE ? scaleX * scaleY : 1f));
				canvas.drawPath(path, paint);
			}
		} else {
			Log.e("SvgPath", "WARNING, null path: " + toString());
		}
	}

	@Override
	public boolean applyAttribute(String key, String valueString) {
		if(super.applyAttribute(key, valueString)) {
			return true;
		}
		// Numbers are split on commas and minus signs. A command letter ends the pending number
		// and hands the collected params to applyCommand for the letter seen before it. A minus
		// stays as the first character of the next number, so "10-5" yields 10 and -5. Whitespace
		// is skipped only where a token starts, so a space between two numbers does not separate
		// them.
		if(key.equals("d")) {
			// Six slots hold the most numbers one command uses: a cubic curve's two control points
			// and its end point.
			float[] params = new float[]{0,0,0,0,0,0};
			PointF currentPoint = new PointF(0, 0);
			char command = '?';
			int paramIndex = 0;
			int paramStart = 0;
			for(int charIndex = 0; charIndex < valueString.length(); charIndex++) {
				char c = valueString.charAt(charIndex);
				if(c == ',' || c == '-') {
					if(charIndex != paramStart) {
						params[paramIndex] = Float.parseFloat(valueString.substring(paramStart, charIndex-paramStart+paramStart));
						paramIndex++;
						paramStart = charIndex;
						if(c != '-') {
							paramStart++;
						}
					}
					continue;
				}
				else if(c == 'M' || c == 'c' || c == 'C' || c == 's' || c == 'S' || c == 'l' || c == 'L' || c == 'h' || c == 'H' || c == 'v' || c == 'V' || c == 'z' || c == 'Z') {
					if(charIndex != paramStart) {
						params[paramIndex] = Float.parseFloat(valueString.substring(paramStart, charIndex));
						// The number just ended is the last one of the previous command, so that
						// command is applied now. With "M1,2L3,4", reaching 'L' parses 2 and
						// applies M with (1,2).
						currentPoint = applyCommand(command, params, currentPoint);
						// Cleared so that slots the next command doesn't fill, such as params[1]
						// for 'h', start at zero.
						params[5] = params[4] = params[3] = params[2] = params[1] = params[0] = 0;
						paramStart = charIndex+1;
						paramIndex = 0;
					} else {
						paramStart = charIndex+1;
					}
					// A close command is stored, and the path data after it is read on, so each
					// subpath is closed and kept.
					if(c == 'z' || c == 'Z') {
						commands.add(new PathCommand(c, params));
					}
					command = c;
					continue;
				}
				else if(charIndex == paramStart && (c == ' ' || c == '\n' || c == '\t' || c == '\r')) {
					// Whitespace before a number or command, as in "z M", is skipped.
					paramStart++;
				}
				else if(charIndex == valueString.length()-1) {
					// The final number has no following letter to trigger it, so the last command
					// is applied here. A string ending in a letter such as 'z' is handled by the
					// command branch above instead.
					params[paramIndex] = Float.parseFloat(valueString.substring(paramStart, valueString.length()));
					currentPoint = applyCommand(command, params, currentPoint);
					paramIndex++;
				}
				else if(c != ' ' && c != '\n' && c != '\t' && c != '\r' && (c < '0' || c > '9') && c != '.'){
					throw new IllegalStateException("Invalid path character["+c+"] at position " + charIndex + " in [" + valueString + "] of [" + key + "], aborting!");
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Turns one command letter and its params into a stored PathCommand and returns the updated
	 * current point, which the parser passes back in on the next call. Curves are stored as 'c'
	 * and lines as 'l', both with absolute coordinates.
	 */
	private PointF applyCommand(char command, float[] params, PointF currentPoint) {

		if(command == 'M') {

			PathCommand pathCommand = new PathCommand(command, params);
			commands.add(pathCommand);
			currentPoint.x = params[0];
			currentPoint.y = params[1];

		} else if(command == 's') {

			// Shift params:
			params[5] = params[3];
			// The two given points move up to slots 2..5, freeing slots 0..1 for the implied first
			// control point.
			params[4] = params[2];
			params[3] = params[1];
			params[2] = params[0];

			// Reads the last stored command as a curve, whose params 2..5 are its second control
			// point and end point in absolute terms. An 's' with no earlier command fails here
			// because the list is empty.
			PathCommand previousCommand = (PathCommand) commands.get(commands.size()-1);

			// Reflect the previous command's second control point, relative to the current point
			params[0] = currentPoint.x - (currentPoint.x - previousCommand.getParam(4) + previousCommand.getParam(2));
			params[1] = currentPoint.y - (currentPoint.y - previousCommand.getParam(5) + previousCommand.getParam(3));

			// Adding the current point completes the reflection, giving current + (previous end -
			// previous control). A curve ending at (10,10) with control (8,6) yields (12,14). The
			// same addition makes the relative points absolute.
			params[0] += currentPoint.x;
			params[1] += currentPoint.y;

			params[2] += currentPoint.x;
			params[3] += currentPoint.y;

			params[4] += currentPoint.x;
			params[5] += currentPoint.y;

			PathCommand pathCommand = new PathCommand('c', params);
			commands.add(pathCommand);
			currentPoint.x = params[4];
			currentPoint.y = params[5];

		} else if(command == 'S') {

			// Shift params:
			params[5] = params[3];
			params[4] = params[2];
			params[3] = params[1];
			params[2] = params[0];

			PathCommand previousCommand = (PathCommand) commands.get(commands.size()-1);

			// Reflect the previous command's second control point about the current point
			params[0] = currentPoint.x + (currentPoint.x - (currentPoint.x - previousCommand.getParam(4) + previousCommand.getParam(2)));
			params[1] = currentPoint.y + (currentPoint.y - (currentPoint.y - previousCommand.getParam(5) + previousCommand.getParam(3)));

			PathCommand pathCommand = new PathCommand('c', params);
			commands.add(pathCommand);
			currentPoint.x = params[4];
			currentPoint.y = params[5];

		} else if(command == 'C') {

			PathCommand pathCommand = new PathCommand('c', params);
			commands.add(pathCommand);
			currentPoint.x = params[4];
			currentPoint.y = params[5];

		} else if(command == 'l') {

			params[0] += currentPoint.x;
			params[1] += currentPoint.y;
			PathCommand pathCommand = new PathCommand('l', params);
			commands.add(pathCommand);
			currentPoint.x = params[0];
			currentPoint.y = params[1];

		} else if(command == 'L') {

			PathCommand pathCommand = new PathCommand('l', params);
			commands.add(pathCommand);
			currentPoint.x = params[0];
			currentPoint.y = params[1];

		} else if(command == 'h') {

			// For 'h' only params[0] was read, so params[1] is the cleared 0 and y stays at the
			// current point.
			params[0] += currentPoint.x;
			params[1] += currentPoint.y;
			PathCommand pathCommand = new PathCommand('l', params);
			commands.add(pathCommand);
			currentPoint.x = params[0];
			currentPoint.y = params[1];

		} else if(command == 'H') {

			// Holds y at the current point, so "H5" from (1,2) draws a line to (5,2).
			params[1] = currentPoint.y;
			PathCommand pathCommand = new PathCommand('l', params);
			commands.add(pathCommand);
			currentPoint.x = params[0];
			currentPoint.y = params[1];

		} else if(command == 'v') {

			// The single number is a y offset, read from slot 0 before slot 0 is overwritten with
			// the current x. "v3" from (1,2) goes to (1,5).
			params[1] = params[0] + currentPoint.y;
			params[0] = currentPoint.x;
			PathCommand pathCommand = new PathCommand('l', params);
			commands.add(pathCommand);
			currentPoint.x = params[0];
			currentPoint.y = params[1];

		} else if(command == 'V') {

			params[1] = params[0];
			params[0] = currentPoint.x;
			PathCommand pathCommand = new PathCommand('l', params);
			commands.add(pathCommand);
			currentPoint.x = params[0];
			currentPoint.y = params[1];

		} else {

			// Fallback for 'c' and any other letter: all six params are treated as relative and
			// shifted by the current point, and the end point becomes the new current point.
			params[0] += currentPoint.x;
			params[1] += currentPoint.y;
			params[2] += currentPoint.x;
			params[3] += currentPoint.y;
			params[4] += currentPoint.x;
			params[5] += currentPoint.y;

			PathCommand pathCommand = new PathCommand(command, params);
			commands.add(pathCommand);
			currentPoint.x = params[4];
			currentPoint.y = params[5];

		}

		return currentPoint;

	}

	/**
	 * Returns the field itself, so changes made by the caller affect later computeBounds calls.
	 */
	public List getCommands() {
		return commands;
	}

	/**
	 * Writes only the id and not the path data, so the output identifies the element without
	 * reproducing it.
	 */
	public void appendTag(StringBuilder sb, String indent) {
		sb.append(indent);
		sb.append("<path id=");
		sb.append(id);
		sb.append(">");
		sb.append(" </path>");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendTag(sb, "");
		return sb.toString();
	}

}

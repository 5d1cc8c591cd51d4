/*
 * Adds nothing to Platform06, so SDK level 7 keeps its no-op behaviour.
 */
package com.obsabex.landrule.platform;

public class Platform07 extends Platform06 {
}

package com.obsabex.landrulemodel.types;

/**
 * Marker for the elements of a game map.
 */
public interface MapItem {
}

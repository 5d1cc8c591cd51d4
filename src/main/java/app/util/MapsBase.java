/*
 * Empty abstract base class with no members, extended by MapUtils.
 */
package app.util;

abstract class MapsBase {}

/*
 * Empty abstract subclass of CollectionsBase that adds no members.
 */
package app.util;

abstract class ArraysBase extends CollectionsBase {}

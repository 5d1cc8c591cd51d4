package app.util;

/**
 * Empty base type that ArraysBase extends (in the Kotlin library the matching part class is not
 * public).
 */
abstract class CollectionsBase {}

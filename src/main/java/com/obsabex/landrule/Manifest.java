/*
 * Holds the app's custom permission name as a constant in a nested class.
 */
package com.obsabex.landrule;

/** Contains all Permission sub-classes */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.obsabex.landrule.permission.C2D_MESSAGE";
  }
}

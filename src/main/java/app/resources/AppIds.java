/*
 * Holds one fixed integer ID constant for the application.
 */
package app.resources;

public abstract class AppIds {

    public static final int ID = 2131361815;

}

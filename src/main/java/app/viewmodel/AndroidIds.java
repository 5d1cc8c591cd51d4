/*
 * Holds one fixed integer ID constant for the view model package.
 */
package app.viewmodel;

public abstract class AndroidIds {

    public static final int ID = 2131296965;

}

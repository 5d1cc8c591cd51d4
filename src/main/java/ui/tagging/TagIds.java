/*
 * Holds the key that ViewTagHelper passes to View.setTag.
 */
package ui.tagging;

public abstract class TagIds {
    public static final int viewTagKey = 2131296964;
}

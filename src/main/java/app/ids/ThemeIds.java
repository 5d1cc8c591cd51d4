/*
 * Holds two int values, each assigned once when the class is initialized.
 */
package app.ids;

public abstract class ThemeIds {

   public final static int firstThemeId;
   public final static int secondThemeId;


   static {
      firstThemeId = 2131886091;
      secondThemeId = 2131886528;
   }

}

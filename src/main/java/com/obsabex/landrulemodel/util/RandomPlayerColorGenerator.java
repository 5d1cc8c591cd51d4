/*
 * Gives out colors one at a time from a copy of the given array, shuffled once at construction
 * through Shuffler, skipping a color the caller wants to avoid.
 */
package com.obsabex.landrulemodel.util;

import java.util.ArrayList;
import java.util.List;

public class RandomPlayerColorGenerator {

   private List<Integer> mColors;
   private int mLastColorIndex;


   public RandomPlayerColorGenerator(int[] colors) {

      mColors = new ArrayList<>();

      for (int i = 0; i < colors.length; ++i) {

         mColors.add(colors[i]);

      }

      mLastColorIndex = 0;

      Shuffler.shuffle(mColors);

   }


   public int getNextColor(int exceptColor) {

      while (mLastColorIndex < mColors.size()) {

         // A color equal to exceptColor is still used up, so it is not offered again until the
         // index wraps back to the same shuffled order.
         int thisColor = mColors.get(mLastColorIndex++);

         if (thisColor != exceptColor) {

            return thisColor;

         }

      }

      // No more colors found, reset index
      mLastColorIndex = 0;

      // Opaque black
      return 0xFF000000;

   }

}

/*
 * All instances share one Random, and only shuffleImpl is overridden.
 */
package com.obsabex.landrulemodel.util;

import java.util.List;
import java.util.Random;

/**
 * Fisher-Yates shuffle written out here, so that it is the same algorithm wherever the model runs.
 */
public class ShufflerPortable extends Shuffler {

   private static final Random random = new Random();

   @SuppressWarnings("unchecked")
   @Override
   protected void shuffleImpl(List list) {

      // Walks from the last index down. For each x, the partner y is drawn from 0..x including x
      // itself; with size 3, x=2 picks from 0..2 and then x=1 from 0..1.
      for (int x = list.size() - 1; x > 0; --x) {
         final int y = random.nextInt(x + 1);
         // list.set returns the old value at y, which is then written at x, so this one line swaps
         // the two elements.
         list.set(x, list.set(y, list.get(x)));
      }

   }

}

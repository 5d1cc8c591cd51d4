/*
 * Implements shuffleImpl by shuffling the list in place with Collections.shuffle and its default
 * source of randomness.
 */
package com.obsabex.landrulemodel.util;

import java.util.Collections;
import java.util.List;

public class ShufflerStandard extends Shuffler {

   @SuppressWarnings("unchecked")
   @Override
   public void shuffleImpl(List list) {

      Collections.shuffle(list);

   }

}

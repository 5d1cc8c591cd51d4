/*
 * The static shuffle method hands the list to a new ShufflerPortable on every call, and subclasses
 * supply the actual shuffleImpl.
 */
package com.obsabex.landrulemodel.util;

import java.util.List;

public abstract class Shuffler {

   static public void shuffle(List list) {

      final ShufflerPortable shuffler = new ShufflerPortable();

      shuffler.shuffleImpl(list);

   }


   protected abstract void shuffleImpl(List list);

}

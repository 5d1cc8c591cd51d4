package com.obsabex.landrulemodel.util;

public class Util {

   /**
    * Returns true if the full name of the class ends with "." followed by the given name.
    *
    * @param className Simple class name, optionally preceded by trailing package parts.
    * @param object The class to compare against.
    */
   static public final boolean isSameClassSimpleName(String className, Class object) {

      // The leading "." stops "Foo" from matching "XFoo". A class in the default package has no
      // dot, so it never matches, and a nested class needs its "$" form, e.g. "Outer$Inner".
      return (object.getName().endsWith("." + className));

   }


   /**
    * Returns true if the full name of the object's class ends with "." followed by the given name.
    *
    * @param className Simple class name, optionally preceded by trailing package parts.
    * @param object Any object to compare against.
    */

   static public final boolean isSameClassSimpleName(String className, Object object) {

      // A null object throws a NullPointerException here.
      return Util.isSameClassSimpleName(className, object.getClass());

   }


   private Util() { }   // no construction allowed, this is strictly a utility class


   /**
    * Returns the simple class name for the supplied object.
    *
    * @param object Any object, may be null
    * @return Simple name of the class the provided object belongs to, a blank string if the object is null.
    */

   static public final String getClassSimpleName(final Object object) {

      if (object != null) {

         final String classFullName = object.getClass().getName();
         final int lastDotIndex = classFullName.lastIndexOf('.');

         // A class in the default package has no dot and falls through to "". A nested class
         // yields "Outer$Inner".
         if (lastDotIndex != -1) {

            return classFullName.substring(lastDotIndex + 1); // take substring starting one after the leading dot

         }

      }

      return "";

   }

}

package com.obsabex.landrulemodel.util;

import java.util.ArrayList;
import java.util.List;

public class PathTree<T> {

   private PathNode<T> rootElement;

   /**
    * Traversing nodes depth-first and adding to list
    */
   private void walk(PathNode<T> root, List<PathNode<T>> elements) {

      elements.add(root);

      for (PathNode<T> e : root.getChildren()) {
         walk(e, elements);
      }

   }


   /**
    * Root element of this tree.
    */
   public PathNode<T> getRootElement() {
      return rootElement;
   }


   /**
    * Root element of this tree.
    */
   public void setRootElement(PathNode<T> rootElement) {
      this.rootElement = rootElement;
   }


   /**
    * Returns all nodes of the tree as a list
    * following a depth-first traverse method.
    */
   public List<PathNode<T>> toList() {

      List<PathNode<T>> list = new ArrayList<>();

      // Calling this with no root element set throws a NullPointerException in walk rather than
      // returning an empty list.
      walk(rootElement, list);

      return list;

   }

   /**
    * Create a string representation of the tree
    * by a depth-first traverse method.
    */
   @Override
   public String toString() {

      // Output relies on the toString of each node in depth-first order.
      return toList().toString();

   }

}

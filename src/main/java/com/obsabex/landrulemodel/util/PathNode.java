/*
 * Parent and child links are set separately: setParent and addChild don't call each other, so
 * linking two nodes takes one call on each. Children keep insertion order, and getChildren returns
 * the live list.
 */
package com.obsabex.landrulemodel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a PathTree: its data, its parent (null for the root) and its children.
 */
public class PathNode<T> {

   private T data;
   private PathNode<T> parent;
   private final List<PathNode<T>> children = new ArrayList<>();

   public T getData() {
      return data;
   }

   public void setData(T data) {
      this.data = data;
   }

   public PathNode<T> getParent() {
      return parent;
   }

   public void setParent(PathNode<T> parent) {
      this.parent = parent;
   }

   public void addChild(PathNode<T> child) {
      children.add(child);
   }

   public List<PathNode<T>> getChildren() {
      return children;
   }

   @Override
   public String toString() {
      // String.valueOf prints "null" for a node without data instead of throwing.
      return String.valueOf(data);
   }

}

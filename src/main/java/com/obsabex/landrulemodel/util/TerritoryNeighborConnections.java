package com.obsabex.landrulemodel.util;

import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.TerritoryStates;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds the territories connected to a root territory through neighbors
 * owned by the same controller.
 */
public class TerritoryNeighborConnections {

   private String mTerritoryNameRoot;
   private Set<String> mConnectedTerritories;


   /**
    * The root's own owner is never checked; only its neighbors must belong to the controller.
    */
   public TerritoryNeighborConnections(SellaVex map, TerritoryStates states, String controller, String territoryNameRoot) {

      mTerritoryNameRoot = territoryNameRoot;
      mConnectedTerritories = new HashSet<>();

      find(map, states, controller, territoryNameRoot);

   }


   /**
    * Depth-first search; recursion depth can reach the number of territories the controller owns.
    */
   private void find(SellaVex map, TerritoryStates states, String controller, String root) {

      for (String neighbor : map.getTerritory(root).getNeighbors()) {

         int neighborIndex = map.getTerritoryIndex(neighbor);

         // The owners array is indexed by the map's territory index, so the two must stay aligned.
         if (!states.getOwners()[neighborIndex].equals(controller)) {

            // Not owned by controller

            continue;

         }

         // The root is never added, so getIsConnected(root) is false unless another path leads
         // back to it. The contains check stops cycles between neighbors.
         if (!neighbor.equals(mTerritoryNameRoot) && !mConnectedTerritories.contains(neighbor)) {

            // Neighbor is not the root and it isn't already in the list
            // and it is owned by the correct controller so add it

            mConnectedTerritories.add(neighbor);

            // See if any of this neighbor's neighbors are part of this connection

            find(map, states, controller, neighbor);

         }

      }

   }


   /**
    * Returns true if provided territory name is connected to the root territory
    * through territories owned by the same controller.
    */

   public boolean getIsConnected(String nameToCheck) {

      return mConnectedTerritories.contains(nameToCheck);

   }


   public String getTerritoryNameRoot() {

      return mTerritoryNameRoot;

   }


   @Override
   public String toString() {

      StringBuilder builder = new StringBuilder(1024);

      builder.append("Connected territories, root[").append(mTerritoryNameRoot).append("]:\n");

      for (String territoryName : mConnectedTerritories) {

         builder.append("  ").append(territoryName).append("\n");

      }

      return builder.toString();

   }

}

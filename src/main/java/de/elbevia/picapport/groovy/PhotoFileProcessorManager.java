/*
 * Keeps processor descriptors in a HashMap keyed by their ID.
 */
package de.elbevia.picapport.groovy;

import java.util.HashMap;
import java.util.Map;

public class PhotoFileProcessorManager {

   private Map<String, PhotoFileProcessorDescriptor> processorMap = new HashMap<String, PhotoFileProcessorDescriptor>();

   public void put(PhotoFileProcessorDescriptor photoFileProcessorDescriptor) {
      if (photoFileProcessorDescriptor == null) {
         throw new NullPointerException("photoFileProcessorDescriptor");
      }
      // A descriptor whose ID is already present replaces the earlier one.
      processorMap.put(photoFileProcessorDescriptor.getID(), photoFileProcessorDescriptor);
   }

   public void clear() {
      processorMap.clear();
   }

   public boolean hasProcessors() {
      return true;
   }

   public Map<String, PhotoFileProcessorDescriptor> getProcessorMap() {
      // Returns the internal map itself, so changes made by the caller affect this manager.
      return processorMap;
   }



}

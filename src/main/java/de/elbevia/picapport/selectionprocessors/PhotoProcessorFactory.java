/*
 * Keeps a static registry of photo selection processors keyed by id, filled in the static
 * initializer with the built-in processors and extendable through addProcessorDescriptor.
 * createProcessorInstance looks up a descriptor by id, checks the permission string it names
 * against the user session, and then has the descriptor create a new plugin object by reflection.
 */
package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.userservices.NotAuthorisedException;
import de.elbevia.picapport.userservices.UserSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Handling of photo selection processors.
 */
public class PhotoProcessorFactory
{
  /**
   * Keyed by descriptor id; a HashMap, so registering the same id again replaces the earlier
   * descriptor.
   */
  static private Map<String,PhotoProcessorPluginDescriptor> descriptorMap = new HashMap<>();
  static
  {
    // Arguments are id, display name, description, required permission and implementation class
    // name; the id must match the lookup key used by callers.
    addProcessorDescriptor(new PhotoProcessorPluginDescriptor("PaProcGeoTagger", "Gps Tagger", "Tag photos with gps Data", "pap:editmeta:geo:location", "de.elbevia.picapport.selectionprocessors.PaProcGeoTagger",true));
    addProcessorDescriptor(new PhotoProcessorPluginDescriptor("PaProcLikeHandler", "Like handler", "Batch processor for likes", "pap:editmeta:mytags:like", "de.elbevia.picapport.selectionprocessors.PaProcLikeHandler",true));
    addProcessorDescriptor(new PhotoProcessorPluginDescriptor("PaProcMetaDetails", "Metadata details", "report metadata", "pap:access:metadata", "de.elbevia.picapport.selectionprocessors.PaProcMetaDetails",true));
    addProcessorDescriptor(new PhotoProcessorPluginDescriptor("PaProcUpdateMetadataHandler", "Update Metadata", "Update metadata for selected photos", "pap:editmeta:photo", "de.elbevia.picapport.selectionprocessors.PaProcUpdateMetadataHandler",true));
    addProcessorDescriptor(new PhotoProcessorPluginDescriptor("PaProcUpdateUsertagsHandler", "Update Usertags", "Update usertags for selected photos", "pap:editmeta:mytags:tags", "de.elbevia.picapport.selectionprocessors.PaProcUpdateUsertagsHandler",true));
    addProcessorDescriptor(new PhotoProcessorPluginDescriptor("PaProcRemovePhotos", "Remove photos", "remove selected photos", "pap:access:removephotos", "de.elbevia.picapport.selectionprocessors.PaProcRemovePhotos",true));
    addProcessorDescriptor(new PhotoProcessorPluginDescriptor("PaProcRunGroovy", "Run Groovy add-on", "execute add-on for selected photos", "pap:access:metadata", "de.elbevia.picapport.selectionprocessors.PaProcRunGroovy",true));

  }

  static public void addProcessorDescriptor(PhotoProcessorPluginDescriptor processorDescriptor)
  {
    // put overwrites any descriptor already stored under this id.
    descriptorMap.put(processorDescriptor.getId(), processorDescriptor);
  }
  
  /**
   * Returns a new plugin for each call; an unknown id gives an unchecked IllegalArgumentException,
   * and the permission check runs before the class is loaded, so a refused session never gets an
   * instance.
   */
  static public IPicApportPhotoProcessorPlugin createProcessorInstance(UserSession session, String id)
      throws InstantiationException,
        IllegalAccessException,
        ClassNotFoundException,
        NotAuthorisedException
  {
    IPicApportPhotoProcessorPlugin retVal = null;
    PhotoProcessorPluginDescriptor descriptor = descriptorMap.get(id);
    if (null != descriptor)
    {
      // With no session, only PaProcRunGroovy skips the permission check; every other id goes
      // through session.checkPermission.
      if ( (null == session) && descriptor.getId().equals("PaProcRunGroovy")) {
        // without a session no permission check is done for this processor
      } else {
        session.checkPermission(descriptor.getPermissionRequired());  
      }
      retVal = descriptor.createInstance();
    }
    else
    {
      throw new IllegalArgumentException("PhotoProcessor "+ id + " not found");
    }
    
    return retVal;
  }

}

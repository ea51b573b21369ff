/*
 * Holds the descriptive data of one selection processor, set only by the constructor, and creates
 * fresh plugin objects by loading the class whose name it stores.
 */
package de.elbevia.picapport.selectionprocessors;

/**
 * Defines and describes a Photo selection processor
 */
public class PhotoProcessorPluginDescriptor
{
  public enum ReturnType{NONE, HTML, TEXTUTF8};

  private String id;
  private String name;
  private String description;
  private String permissionRequired;
  private String classNameImpl;

  public PhotoProcessorPluginDescriptor( String id, String name, String description, String permissionRequired, String classNameImpl, boolean init )
  {
    this.id=id;
    this.name=name;
    this.description=description;
    this.permissionRequired=permissionRequired;
    this.classNameImpl=classNameImpl;
  }

  public IPicApportPhotoProcessorPlugin createInstance()
      throws InstantiationException,
        IllegalAccessException,
        ClassNotFoundException
  {
    // Needs a class on the classpath with an accessible no-argument constructor; a class not
    // implementing IPicApportPhotoProcessorPlugin fails the cast with an unchecked
    // ClassCastException.
    IPicApportPhotoProcessorPlugin retVal = (IPicApportPhotoProcessorPlugin)Class.forName(classNameImpl).newInstance();
    return retVal;
  }

  /**
   * @return the id
   */
  public String getId()
  {
    return id;
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return the description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * @return the permissionRequired
   */
  public String getPermissionRequired()
  {
    return permissionRequired;
  }

  /**
   * @return the classNameImpl
   */
  public String getClassNameImpl()
  {
    return classNameImpl;
  }


}

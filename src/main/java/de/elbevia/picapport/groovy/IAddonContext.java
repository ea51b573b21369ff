package de.elbevia.picapport.groovy;

import de.elbevia.picapport.plugins.IPicApportPlugInLogger;
import de.elbevia.picapport.plugins.PicApportPluginAction;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Interface for groovy scripts, provides basic information about the addon and
 * support methods (config etc.) usable within all PicApport addons
 *
 */
public interface IAddonContext
{

    /**
     * This method will substitute groovy System.out.println when calling within
     * groovy-scripts
     *
     * @return LOG-interface
     */
    public IPicApportPlugInLogger getLogger();

    /**
     * Get the add-on-path from where the groovy addon/script is started
     *
     * @return add-on directory
     */
    public File getAddonPath();

    /**
     *
     * @return Directory name of script in the Add-On-Directory
     */
    public String getAddonName();

    /**
     * Trigger rescan of directory
     *
     * @param dir
     */
    public void rescanDirectoryAfterUpdate( File dir );

    /**
     * Translate a text line using group.nls value (must be in lang data)
     *
     * @param text
     * @return
     */
    public String i18n( String text );

    /**
     * Translate a text line using group.nls value (must be in lang data) and
     * substitude variables
     *
     * @param text
     * @param parMap
     * @return
     */
    public String i18n( String text, Map parMap );

    /**
     *
     * @param label
     * @param f
     * @return
     */
    public PicApportPluginAction createAction( String label, File f );

    /**
     *
     * @param label
     * @param jsonFileName
     * @return
     */
    public PicApportPluginAction createAction( String label, String jsonFileName );

    /* CONFIG                           */
    /**
     * Get boolean configuration parameter
     *
     * @param key
     * @param defaultVal
     * @return
     */
    public boolean getConfigParAsBoolean( String key, boolean defaultVal );

    /**
     * Get string configuration parameter
     *
     * @param key
     * @param defaultVal
     * @return
     */
    public String getConfigParAsString( String key, String defaultVal );

    /**
     *
     * @param key
     * @param val
     */
    public void putConfigPar( String key, String val );

    /**
     *
     * @param key
     * @param val
     */
    public void putConfigPar( String key, boolean val );

    /**
     *
     * @throws IOException
     */
    public void updateConfigFile() throws IOException;

}

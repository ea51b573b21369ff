package de.elbevia.picapport.directoryservices;

import de.elbevia.picapport.PicApportUtil;

import java.io.File;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

/**
 * Class to keep track of the configured root folders.
 */
public final class RootFolder {

    /**
     * the id 
     */
    private String id;

    /**
     * the associated root directory
     */
    private File folder;

    /**
     * full name including separator ( '/' or '\')
     */
    private String normalizedPath;
    
    /**
     * status if valid;
     */
    private boolean isValid = false;

    /**
     * The configured alias for this rootfolder
     */
    private String alias = null;

    /**
     * The configured webdav mount for this rootfolder
     */
    private String webdavmount = null;

    
    /**
     * @param id the id to normalize
     * @return the id with every ',' replaced by '-'
     */
    public static String normalizeID( String id ){
        // Commas are replaced because asCmdPar joins id and path with a comma.
        return StringUtil.substString(id, ",", "-");
    }
    
    
    /**
     * Constructor without alias and webdav.
     * 
     * @param id The id of the RootFolder
     * @param f The Directory associated with the id.
     * @throws NullPointerException when one of the arguments is null
     */
    public RootFolder( String id, File f ){
        this(id, f, null, null);
    }

    
    /**
     * Constructor without webdav mount.
     * 
     * @param id The id of the RootFolder
     * @param f The Directory associated with the id.
     * @param alias The Alias for this rootfolder for subdirectory translation
     * @throws NullPointerException when one of the arguments is null
     */
    public RootFolder( String id, File f, String alias ){
        this(id, f, alias, null);
    }

    
    /**
     * The constructor with all parameters
     * @param id The id of the RootFolder
     * @param f The Directory associated with the id.
     * @param alias The Alias for this rootfolder for subdirectory translation
     * @param webdavmount The webdavmount for this rootfolder for download link subdirectory translation
     * @throws NullPointerException when id or f is null
     */
    public RootFolder( String id, File f, String alias, String webdavmount ){
        if( id == null) throw new NullPointerException("id");
        if( f  == null) throw new NullPointerException("folder");
        
        this.id = normalizeID(id);
        this.folder = f;
        // A trailing separator is ensured so prefix checks do not match sibling folders, e.g.
        // "/pics" must not match "/pics2".
        normalizedPath = PicApportUtil.getAbsolutePath(f); 

        if( !normalizedPath.endsWith(File.separator) ){
            normalizedPath = normalizedPath + File.separator;                
        }

        // Only an existing directory is valid; an invalid root is still constructed, only logged
        // as an error.
        if( folder.exists() ){
            if( folder.isDirectory() ){
                isValid = true;
            }
        }
        if( !isValid ){
            GenLog.dumpErrorMessage("RootFolder not valid: " + PicApportUtil.getAbsolutePath(f));
        }
        else{
            GenLog.dumpInfoMessage("RootFolder valid: " + PicApportUtil.getAbsolutePath(f));
        }

        // Each is either null or a non-empty string of letters and digits only.
        this.alias = normalizeAliasOrWebdavMount( "alias", alias);
        this.webdavmount = normalizeAliasOrWebdavMount("webdavmount", webdavmount);
    }


    /**
     * @param msg the name of the value used in log messages
     * @param alias the value to check
     * @return the normalized alias, or null, if the alias not valid
     */
    private String normalizeAliasOrWebdavMount(String msg, String alias) {
        try{
            // Any character that is not a letter or digit rejects the whole value; the exception
            // is caught below and turns the value into null.
            if( null != alias && alias.length() > 0){
                for( char c:alias.toCharArray() ){
                    if( !Character.isLetterOrDigit(c)){
                        throw new RuntimeException( "Invalid "+msg+": " + alias);
                    }
                }
                

                GenLog.dumpInfoMessage("RootFolder "+msg+": " + alias);
            }else{
                // An empty string is treated as not configured.
                alias = null;
            }
        }catch( Exception e ){

            // The rejected value is logged before it is set to null.
            GenLog.dumpErrorMessage("RootFolder "+msg+" not valid: " + alias);
            alias = null;
            if( GenLog.isTracelevel(4) ){           
                GenLog.dumpException( e );
            }

        }
        return alias;        
    }


    /**
     * @return the id of this entry
     */
    public String getId(){
        return id;
    }


    /**
     * @return the name for this root.
     * This is the unique id of this root.
     */
    public String getName(){
        return getId();
    }
    
    
    /**
     * @return the java.io.File of this root directory
     */
    public File getFolder(){
        return folder;
    }


    /**
     * @return status if root exists
     */
    public boolean isValid(){
        return isValid;
    }


    @Override
    public String toString() {
        return getId() + ","+PicApportUtil.getAbsolutePath(folder) +",valid=" + isValid() +",alias=" + alias+",webdavmount="+webdavmount;
    }


    /**
     * Build a string to be used as command line parameter 
     * with constructor.
     * @return The command line parameter String. 
     */
    public String asCmdPar(){
        return getId() + ","+PicApportUtil.getAbsolutePath(folder);
    }


    /**
     * 
     * @return the normalized path of this root
     * 
     * full name including separator ( '/' or '\')
     */
    public String getNormalizedPath() {
        return normalizedPath;
    }


    /**
     * @return the configured alias or null
     */
    public String getAlias() {
        return alias;
    }

    /**
     * @return a value indicating if an alias is configured
     */
    public boolean hasAlias(){
        return null != alias;
    }

    /**
     * @return the configured webdavmount or null
     */
    public String getWebdavmount() {
        return webdavmount;
    }


    /**
     * @return a value indicating if a webdavmount is configured
     */
    public boolean hasWebdavmount(){
        return null != webdavmount;
    }


    /**
     * @param file the directory to check if it belongs to the rootFolder 
     * @return status if rootFolder is valid and the directory lies within it
     */
    public boolean isChildDirectoryOfThisRoot( File file ){
        boolean isChild = false;
        if( isValid() && null != file && file.isDirectory()){
            String normalizedPath = PicApportUtil.getAbsolutePath(file);
            // Relies on the trailing separator of the normalized root path; the root folder itself
            // does not match unless getAbsolutePath also ends with a separator.
            if( normalizedPath.startsWith(getNormalizedPath())){
                isChild = true;
            }
        }
        return isChild;    
    }
}

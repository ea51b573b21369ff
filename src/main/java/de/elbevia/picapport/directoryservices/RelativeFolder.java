package de.elbevia.picapport.directoryservices;

import de.elbevia.picapport.PicApportDirectoryFilter;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.plugins.PluginManager;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import net.brarara.util.StringUtil;

/**
 * Helper class to keep track of a relative path in managed RootFolders.
 *
 */
public class RelativeFolder {

    /**
     * The associated rootfolder
     */
    private RootFolder root;

    /***
     * Status if the folder exists
     */
    private boolean isValid=false;

    /**
     * The relative path 
     */
    private String relativePath;

    /**
     * The file representation of this path.
     */
    private File folder;

    /**
     * cached value how many photos are in the folder
     */
    private int numFotosInFolder;

    /**
     * List of all subfolders in this folder
     */
    private List<File> childs;
    
    /**
     * Constructor.
     * @param root The associated rootfolder
     * @param path the path relative to the rootfolder
     * @param filter optional filter for subfolders and photo count, may be null
     */
    public RelativeFolder(RootFolder root, String path, PicApportDirectoryFilter filter) {
        if (root == null){
            throw new NullPointerException("root");}
        if (path == null){
            throw new NullPointerException("relativePath");}

        // The path is normalized before the folder is built, so the File is always root plus a
        // separator-led path without "..".
        this.relativePath = normalizeRelativePath( path );
        this.root = root;
        // Plain string concatenation; works because relativePath always starts with a separator,
        // e.g. "/photos" + "/2020" style joining.
        this.folder = new File(root.getFolder().getAbsoluteFile() + relativePath);
        // rescan resets numFotosInFolder to 0, so the filter count must be taken after it, not
        // before.
        rescan( filter );

        // With a filter, photos are counted by the filter; rescan only counts them when no filter
        // is given.
        if( filter != null) {
            numFotosInFolder = filter.getFileCount( folder );
        }

    }


    /**
     * @param path a relative path
     * @return a relative path for this server system.
     */
    private String normalizeRelativePath(String path){
        String ret;
        // An empty path or one without a leading slash or backslash gets File.separator prepended,
        // e.g. "a/b" becomes "/a/b" on Unix.
        if( path.length()==0 || !(path.startsWith("\\") || path.startsWith("/"))  ){
            ret = removeDotDot( File.separator+path);
        }else{
            ret = removeDotDot(path);
        }
        return ret;
    }


    /**
     * Security: avoid escaping from the rootFolder.
     * @param in the path to clean
     * @return the path with all ".." removed
     */
    private String removeDotDot(String in){
        // Every ".." is removed, wherever it occurs, so "a/../b" becomes "a//b" and a name like
        // "x..jpg" loses its dots too.
        return StringUtil.substString( in, "..", "" );
    }

    
    /**
     * @return List with all child-subfolders
     */
    synchronized
    public List<File> getChildDirectorys(){
        // Returns the live list that rescan replaces, not a copy.
        return childs;
    }


    /**
     * Scan the folder for photos and subfolders.
     * @param filter optional filter for subfolders, may be null
     */
    synchronized
    private void rescan( PicApportDirectoryFilter filter){
        // All state is reset first, so a folder that no longer exists reports invalid, zero photos
        // and no children.
        isValid = false;
        numFotosInFolder = 0;
        childs = new LinkedList<File>();

        if( folder.exists() ){
            isValid = true;
            // listFiles may return null on an I/O error even when the folder exists.
            File[] files = folder.listFiles();
            if( files == null ){
                isValid = false;
                files = new File[0];
            }
            for( File curr : files ){
                if(curr.isDirectory() ){
                        if( filter != null) {
                            if( filter.isDirInList( curr )){
                                childs.add( curr );
                            }
                        }else{
                            childs.add( curr );
                        }
                }else{                
                    // Photos are only counted without a filter; with one the constructor asks the
                    // filter instead.
                    if ( filter == null && isValidPhoto(curr)){
                        numFotosInFolder++;                        
                    }
                }

            }

            // Children stay in directory listing order when no comparator is configured.
            Comparator<File> cmp = PicApportProperties.getInstance().getClientFolderComparator();
            if( cmp != null) {
                Collections.sort(childs, cmp );
            }
        }
    }


    /**
     * @return true if the folder exists
     */
    public boolean isValid(){
        return isValid;
    }
    
    /**
     * @return number of photos in this folder
     */
    public int getNumPhotos(){
        return numFotosInFolder;
    }


    /**
     * @return number of subfolders in this folder
     */
    public int getNumChilds(){
        return childs.size();
    }


    /**
     * Hook: May be checked by plugins too.
     * @param f the file to check
     * @return true if this File is a valid photo-File
     */
    private boolean isValidPhoto(File f){
        boolean ret = false;
        String s = f.getName().toLowerCase();
        // Files ending in ".$.jpg" are excluded although they end in ".jpg".
        if( (s.endsWith(".jpg") || s.endsWith(".jpeg")) && !s.endsWith(".$.jpg")){
            ret = true;
        }
        // Plugins are only asked when the name check failed.
        if( !ret && PluginManager.getInstance().hasPluginForFile(f) ){
         ret = true;
        }
        return ret;
    }


    /**
     * @return unique root name where this folder belongs to
     */
    public String getRootId(){
        return root.getId();
    }


    /**
     * @return relative path of this Folder (relative to RootFolder) 
     */
    public String getRelativePath(){
        return relativePath;
    }


    /**
     * Creates an id for this object. The string contain the root name followed
     * by a ": " and the relative path to this folder.
     * @param id the root name
     * @param path the relative path
     * @return the id String for this class.
     */
    final public static String createIdString(String id, String path){
        // Example: id "home" and path "/a" give "home: /a".
        return id + ": " +path;
    }


    @Override
    public String toString() {
        return createIdString(root.getId(), relativePath);
    }

    
    /**
     * @param file an absolute file within the root.
     * @return the relative path from this root 
     */
    public String extractRelativePath( File file  ){
        // Assumes file lies within the root; the root's absolute path length is cut off as a
        // prefix without checking it matches.
        String rpf = PicApportUtil.getAbsolutePath(file);
        return normalizeRelativePath(
                rpf.substring(PicApportUtil.getAbsolutePath(root.getFolder()).length())
                    );
    }

    
    /**
     * @return the absolute file for this RelativeFolder
     */
    public File getAbsolutFolder(){
        return folder;
    }
}

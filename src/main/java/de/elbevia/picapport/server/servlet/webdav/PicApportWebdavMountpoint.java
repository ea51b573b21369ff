/*
 * Maps a WebDAV mount id to a directory below a configured root folder and turns request paths
 * into files under that directory. Construction picks the root, requires a directory, and derives
 * the servlet path "/dav/<mountId>" and the role names. getResource, list and mkdir then validate
 * and normalise each path with RequestUtil before joining it to the stored root path.
 */
package de.elbevia.picapport.server.servlet.webdav;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.directoryservices.RootFolder;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import net.brarara.util.GenLog;

public final class PicApportWebdavMountpoint {

	private String	 				mountId;					 
	private String	 				roleNameForMountPoint;
	private String	 				roleIdForMountPoint;
	private File					pathToWebdavRoot;
	private String					normalisedRootPath;
	private boolean 				rootPathEndsWithSlash;

	public PicApportWebdavMountpoint(
			  RootFolder[]  rootDirs
			, String 			 mountId
			, String 			 pathToWebdavRoot
			) 
					throws IllegalArgumentException
	{
		File   webdavPath=new File(pathToWebdavRoot);
		
		// The first root folder that contains the path is used; if none does, construction fails.
		for(int i=0; i < rootDirs.length; i++){
			
			if(rootDirs[i].isChildDirectoryOfThisRoot(webdavPath)){
				init(rootDirs[i], mountId, webdavPath);
				return;
			}
		}
		throw new IllegalArgumentException("WebDAV path must be a child of a configured root-directory.");
	}
	
	public PicApportWebdavMountpoint(
			  RootFolder    dir
			, String 			 mountId
			) 
					throws IllegalArgumentException
	{
		init(dir, mountId, dir.getFolder());
	}

	private void init(
			  RootFolder   dir
			, String 			 mountId
			, File			   pathToWebdavRoot
			) 
					throws IllegalArgumentException
	{
		if(mountId==null) throw new NullPointerException("mountId");
		if(pathToWebdavRoot==null) throw new NullPointerException("pathToWebdavRoot");
	
		checkPath(dir,pathToWebdavRoot);
		this.mountId = mountId;		
		// For mount id "Photos" the role name is "WebDAV.Photos" and the role id is
		// "webdav.photos".
		this.roleNameForMountPoint = "WebDAV." +mountId;
		this.roleIdForMountPoint= roleNameForMountPoint.toLowerCase();
		this.pathToWebdavRoot=pathToWebdavRoot;
		this.normalisedRootPath = PicApportUtil.getAbsolutePath(pathToWebdavRoot);
		// Records whether the root already ends in a separator, so getFullPath and
		// assertFileIsChildOfOurRoot do not double it.
		this.rootPathEndsWithSlash = normalisedRootPath.endsWith("/") || normalisedRootPath.endsWith("\\");
		GenLog.dumpFormattedMessage("PicApportWebdavMountpoint.Created for "+getServletPath()+" rootdir="+pathToWebdavRoot);
	}
	
	private void checkPath(RootFolder rootDir, File pathToWebdavRoot) 
	{
		if (!pathToWebdavRoot.isDirectory()) {
			throw new IllegalArgumentException("Path to webdav must be a directory");
		}
	}

	final public String getServletPath() {
		return "/dav/"+mountId;
	}
	
	final public String getURL(HttpServletRequest request){
		try {
			PicApportProperties.getInstance();
			String	  url = request.getRequestURL().toString();
			url  = url.substring(0,url.lastIndexOf("/"))+getServletPath();
			return url;
		} catch (Exception e) {
			GenLog.dumpException(e);
			return "@NA no WebDAV URL";
		}
		
	}
	
	
	final public String getNormalisedRootPath() {
		return normalisedRootPath;
	}
	
	/**
	 * After validate the path always starts with "/". With root "/pics/" and path "/a.jpg" the
	 * leading slash is dropped, giving "/pics/a.jpg"; with root "/pics" the path is appended
	 * whole.
	 */
	private final File getFullPath(String path) {
		return new File(	getNormalisedRootPath()
											+(rootPathEndsWithSlash?path.substring(1):path));
	}
	
	public WebResource getResource(String p) throws IOException{
		p = validate(p);
		File resFile =  getFullPath(p);
		assertFileIsChildOfOurRoot(resFile);
		return new PicApportWebdavResource(resFile, p);
	}

	private void assertFileIsChildOfOurRoot(File resFile) throws IOException{
		// Adding a separator to both sides makes the prefix test match whole directory names. Root
		// "/pics" accepts "/pics" and "/pics/a" but rejects "/pics2/a", since "/pics2/a/" does not
		// start with "/pics/". The canonical path has links and dot segments resolved first.
		String childPath = resFile.getCanonicalPath()+File.separator; 
		if(!childPath.startsWith( 
						rootPathEndsWithSlash ? normalisedRootPath : normalisedRootPath+File.separator))
		{
			throw new IOException("File "+resFile.getAbsolutePath()+" is not a child of our root "+normalisedRootPath);
		}
	}

	
  public boolean mkdir(String p) {
  	p = validate(p);
  	return getFullPath(p).mkdir();
  }

	/**
	 * Rejects null, empty or non-slash-led paths, then normalises them; backslashes become slashes
	 * only where the platform separator is a backslash. A path that climbs above its start, such
	 * as "/../x", normalises to null and is rejected.
	 */
	private String validate(String path)
	{
    if( ( path == null )||( path.length() == 0 )||( !path.startsWith( "/" )) )
    	throw new IllegalArgumentException("PicApportWebdavMountpoint.invalidPath: "+path);
    String normalizedPath = null;
    if( File.separatorChar == '\\' )
    	normalizedPath = RequestUtil.normalize( path, true );
    else
    	normalizedPath = RequestUtil.normalize( path, false );
    if( ( normalizedPath == null )||( normalizedPath.length() == 0 )||( !normalizedPath.startsWith( "/" )) )
    	throw new IllegalArgumentException("PicApportWebdavMountpoint.invalidPathNormal: "+path+" result="+normalizedPath);
    return(normalizedPath);
	}

  
  public String [] list(String path) throws IOException {
    return getResource(path).list();
  }
  

	
 	public String getRoleNameForMountPoint() {
		return roleNameForMountPoint;
	}
 	
	public String getRoleIdForMountPoint() {return roleIdForMountPoint;}

 	@Override
	public String toString() {
 		StringBuilder sb = new StringBuilder();
 		sb.append("WebDAV Mountpoint ");
 		sb.append(getServletPath());
 		sb.append(" path:");
 		sb.append(this.normalisedRootPath);
 		sb.append(" User role/group name:");
 		sb.append(getRoleNameForMountPoint());
		return sb.toString();
	}
	
}

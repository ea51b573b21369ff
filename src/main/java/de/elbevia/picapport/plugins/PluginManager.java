package de.elbevia.picapport.plugins;

import de.elbevia.imageutils.CcXMPUtils;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.plugins.geojson.GeoJsonPlugin;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.DosFileAttributeView;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.brarara.util.GenLog;
import net.brarara.util.GenProperties;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;

/**
 * Manages PicApport plug-in classes. If file types are detected plug-in
 * descriptors are delivered.
 *
 * <pre>
 * PluginManager pm = PluginManager.getInstance();
 * File f = new File("/home/tmp/testfile.abc");
 * if (pm.hasPlugins()) {
 *      OtherFormatsDescriptor d = pm.getPlugInDescriptor(f);
 * }
 * </pre>
 *
 */
public class PluginManager {

    /**
     * Directory to scan for plug-ins.
     */
    public static String DIRECTORY_PLUGINS = "plugins";

    /**
     * Keyed by file extension with the leading dot; a later descriptor for the same extension
     * replaces the earlier one.
     */
    private Map<String, OtherFormatsDescriptor> descriptorMap = new TreeMap<String, OtherFormatsDescriptor>();
    /**
     * Stays null until setGlobalInstance is called; getInstance does not create one.
     */
    private static PluginManager instance;
    private File pluginDirectory = null;
    private boolean forceSustituteUpdate = false;

    /**
     * Returns the global PluginManager instance.
     *
     * @return
     */
    public static PluginManager getInstance() {
	return instance;
    }

    /**
     * Sets the global PluginManager.
     *
     * @param pluginMan
     */
    public static void setGlobalInstance(PluginManager pluginMan) {
	PluginManager.instance = pluginMan;
    }

    /**
     * Initializes the plug-in manager. Scans the plug-in directory for plug-ins.
     */
    public void init(File pluginDirectory) {
	// Order matters: jars in the directory come first, then zips (which are unpacked and their
	// jars loaded), then internal plugins, so for a shared extension the descriptor registered
	// last wins.
	this.pluginDirectory = pluginDirectory;
	GenLog.dumpFormattedMessage("Search for plugins in " + getPluginDirectory().getAbsolutePath());
	if (!pluginDirectory.exists()) {
	    pluginDirectory.mkdirs();
	}
	scanForJars(pluginDirectory);
	scanForZips(pluginDirectory);
	loadInternalPlugins();
	if (!hasPlugins()) {
	    GenLog.dumpInfoMessage("No plugins found in " + getPluginDirectory().getAbsolutePath());
	}
    }
    
    private void loadInternalPlugins() {
	if (PicApportProperties.getInstance().isGeoJsonActivated()) {
	    loadInternalPlugin(new GeoJsonPlugin());
	}
    }
    
    public void loadInternalPlugin(IPicApportPlugin plugin) {
	// Internal plugins get no directory and no properties, only a logger.
	for (OtherFormatsDescriptor descriptor : plugin.init(null, null, new PluginLogger(plugin.getClass().getName() + ": "))) {
	    addDescriptor(descriptor, plugin);
	    descriptor.dump();	    
	}
    }

    private void scanForZips(File pluginDirectory) {
	try {
	    try (DirectoryStream<Path> dirStr
		    = Files.newDirectoryStream(Paths.get(pluginDirectory.getAbsolutePath()), "*.{zip}")) {
		for (Path path : dirStr) {
		    GenLog.dumpInfoMessage("Load plugin " + path);
		    try {
		    File f = path.toFile();
		    // Each zip is unpacked into a subdirectory named after its base name, e.g. "foo.zip"
		    // goes into "plugins/foo".
		    File pluginDir = new File(pluginDirectory.getAbsolutePath() + File.separator + FilenameUtils.getBaseName(f.getAbsolutePath()));
		    // Check if the plugin needs to be installed / updated

		    File piFile = new File(pluginDir.getAbsolutePath() + File.separator + "pa_installed.txt");
		    // The marker file's modification time is set to the zip's time, so matching times mean
		    // this exact zip is already unpacked; replacing the zip triggers a new unpack.
		    if (piFile.exists()
			    && (piFile.lastModified() == f.lastModified())) {
			GenLog.dumpInfoMessage("     plugin is up to date");
		    } else {
			GenLog.dumpInfoMessage("     plugin will be installed or updated in " + pluginDir);
			unzip(f, pluginDir, true);
			if (!piFile.exists()) {
			    try (PrintWriter pw = new PrintWriter(piFile)) {
				pw.println(new Date(f.lastModified()).toString());
			    }
			}
			// This is done even when the marker already exists, so the time check stays in step
			// after an update.
			piFile.setLastModified(f.lastModified());
		    }
		    // Only jars directly inside the unpacked folder are loaded, not jars in its
		    // subfolders.
		    scanForJars(pluginDir);
		    } catch (Exception ex) {
			if (GenLog.isTracelevel(4)) {
			    GenLog.dumpException(ex);
			} else {
			    GenLog.dumpExceptionError("PluginManager.scanForZips", ex);
			}
		    }
		}
	    }
	} catch (Exception e) {
	    // All failures here are dropped; at trace level 4 or higher only the method name is
	    // logged, without the exception.
	    if (GenLog.isTracelevel(4)) {
		GenLog.dumpDebugMessage("PluginManager.scanForZips:");
	    }
	}
    }

    /**
     * The target directory is hidden only when this call creates it, and only on file stores with
     * DOS attributes.
     */
    public static void unzip(File file, File targetDir, boolean hide) throws IOException {
	if (!targetDir.exists()) {
	    targetDir.mkdir();
	    if (hide) {
		hideFile(targetDir);
	    }
	}
	String targetDirStr = targetDir.getAbsolutePath();
	String targetDirCanonical = targetDir.getCanonicalPath();
	// A trailing separator is added so that a sibling such as "plugins/foo2" cannot pass the
	// prefix check for "plugins/foo".
	if (!targetDirCanonical.endsWith(File.separator)) {
	    targetDirCanonical = targetDirCanonical + File.separator;
	}
	ZipEntry ze;
	try (ZipInputStream zi = new ZipInputStream(new FileInputStream(file))) {
	    for (ze = zi.getNextEntry();
		    ze != null;
		    ze = zi.getNextEntry()) {
		String fileName = targetDirStr + File.separator + ze.getName();
		String canonicalName = new File(fileName).getCanonicalPath();
		// Every entry is resolved to its canonical path and must stay under the target directory;
		// one bad entry aborts the whole unpack with an IOException, and files written before it
		// remain.
		if (!canonicalName.startsWith(targetDirCanonical)) {
		    throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
		}
		if (!ze.isDirectory()) {
		    new File(fileName).getParentFile().mkdirs();
		    extractFile(zi, fileName);
		} else {
		    new File(fileName).mkdirs();
		}
		zi.closeEntry();
	    }
	} // zip input stream
    }

    private static void extractFile(ZipInputStream zi, String fileName) throws IOException {
	if (GenLog.isTracelevel(3)) {
	    GenLog.dumpInfoMessage("PluginManager.extractFile: " + fileName);
	}
	// An existing file of the same name is overwritten.
	try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileName))) {
	    byte[] buffer = new byte[4096];
	    int read = 0;
	    while ((read = zi.read(buffer)) != -1) {
		bos.write(buffer, 0, read);
	    }
	} // bos
    }

    private void scanForJars(File pluginDirectory) {
	try {
	    try (DirectoryStream<Path> dirStr
		    = Files.newDirectoryStream(Paths.get(pluginDirectory.getAbsolutePath()), "*.{jar}")) {
		for (Path path : dirStr) {
		    GenLog.dumpInfoMessage("Load plugin " + path);
		    try {
			URL url = path.toUri().toURL();
			File pluginFile = path.toFile();
			// Each jar gets its own class loader, which is never closed, so its classes stay
			// loadable while the plugin is in use.
			URLClassLoader urlCl = new URLClassLoader(new URL[]{url});
			IPicApportPlugin plugin = instanciatePlugin(urlCl, pluginFile);
			if (plugin != null) {
			    for (OtherFormatsDescriptor descriptor : plugin.init(pluginDirectory, getPropsForPlugin(path), new PluginLogger(plugin.getClass().getName() + ": "))) {
				addDescriptor(descriptor, plugin);
				descriptor.dump();
			    }
			} else {
			    GenLog.dumpInfoMessage("            " + path + " ignored. Not a valid PicApport plugin. ");
			}
		    } catch (Throwable ex) {
			if (GenLog.isTracelevel(4)) {
			    GenLog.dumpException(ex);
			} else {
			    GenLog.dumpExceptionError("PluginManager.init.load plugin", ex);
			}
		    }
		}
	    }
	} catch (NoSuchFileException ex) {
	    GenLog.dumpFormattedMessage("PluginManager.init no plugin path: " + pluginDirectory.getAbsolutePath());
	} catch (Exception ex) {
	    if (GenLog.isTracelevel(4)) {
		GenLog.dumpException(ex);
	    } else {
		GenLog.dumpExceptionError("PluginManager.scanForJars", ex);
	    }
	}
    }

    private void addDescriptor(OtherFormatsDescriptor descriptor, IPicApportPlugin plugin) {
	descriptor.setPluginImpl(plugin);
	descriptorMap.put(descriptor.getFileExtension(), descriptor);
    }

    /**
     * Reads "name.properties" next to "name.jar"; returns null when there is no such file, and the
     * plugin receives that null.
     */
    private Properties getPropsForPlugin(Path path) throws Exception {
	Properties props = null;
	String propsPathStr = path.toFile().getAbsolutePath();
	propsPathStr = FilenameUtils.removeExtension(propsPathStr) + ".properties";
	File propsFile = new File(propsPathStr);
	if (propsFile.exists()) {
	    props = new GenProperties();
	    ((GenProperties) props).loadFromFile(propsFile);
	}
	if (GenLog.isTracelevel(3) &&
		(props != null)) {
	    Enumeration pnEnum = props.keys();
	    while (pnEnum.hasMoreElements()) {
		String pName = (String) pnEnum.nextElement();
		GenLog.dumpInfoMessage("Plugin property: " + pName + "=" + props.getProperty(pName, "@NA"));
	    }
	}
	if (GenLog.isTracelevel(3)) {
	    GenLog.dumpInfoMessage("Load plugin properties from " + propsPathStr + (props != null ? ": OK" : ": File does not exist."));
	}
	return props;
    }

    private IPicApportPlugin instanciatePlugin(URLClassLoader urlCl, File jar) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
	try (JarFile jarFile = new JarFile(jar)) {
	    Manifest mf = jarFile.getManifest();
	    if (null != mf) {
		// A jar counts as a plugin only if its manifest has the "PicApport-Plugin" attribute
		// naming the class; otherwise null is returned and the jar is skipped.
		String className = (String) mf.getMainAttributes().getValue("PicApport-Plugin");
		if (className != null) {
		    GenLog.dumpInfoMessage("Load plugin class: " + className);
		    // The class needs a public no-argument constructor; if it does not implement
		    // IPicApportPlugin a ClassCastException is thrown.
		    IPicApportPlugin plugin = (IPicApportPlugin) urlCl.loadClass(className).newInstance();
		    return plugin;
		}
	    }
	}
	return null;
    }

    private File getPluginDirectory() {
	return this.pluginDirectory;
    }

    /**
     * Returns true, if plug-ins had been found.
     *
     * @return plug-in found?
     */
    public boolean hasPlugins() {
	return !descriptorMap.isEmpty();
    }

    /**
     * Returns if there is any plug-in valid for the given file.
     *
     * @param file the file.
     * @return true if any plug-in can handle this file.
     */
    public boolean hasPluginForFile(File file) {
	boolean ret = false;
	if (hasPlugins()) {
	    ret = (getPlugInDescriptor(file) != null);
	}
	return ret;
    }

    /**
     * Return true if the preview creation has to be forced in all cases.
     *
     * @return forceSustituteUpdate true or false
     */
    public boolean isForceSustituteUpdate() {
	return forceSustituteUpdate;
    }

    /**
     * Sets the forceSustituteUpdate. If true, the preview is forced to
     * be rebuilt the next time.
     *
     * @param forceSustituteUpdate true or false
     */
    public void setForceSustituteUpdate(boolean forceSustituteUpdate) {
	this.forceSustituteUpdate = forceSustituteUpdate;
    }

    /**
     * Returns a descriptor matching for the given file. This descriptor can be
     * used to call the plug-in to create a substitute image.
     *
     * @param file the file.
     * @return the descriptor of a matching plug-in.
     */
    public OtherFormatsDescriptor getPlugInDescriptor(File file) {
	OtherFormatsDescriptor descriptor = null;
	if (hasPlugins()) {
	    // Lookup lower-cases the extension, but registration keeps the case the plugin gives, so
	    // only lower-case keys can ever match.
	    String ext = "." + FilenameUtils.getExtension(file.getAbsolutePath()).toLowerCase();
	    // Without an extension ext is just ".", which fails this check and yields null.
	    if (ext.length() < 2) {
		return null;
	    }
	    descriptor = descriptorMap.get(ext);
	}
	return descriptor;
    }

    /**
     * Checks if the given file is a substitute image.
     *
     * @param file file to examine.
     * @return true if the file is a substitute image.
     */
    public final static boolean isFileSubstituteFile(File file
    ) {
	boolean isSub = false;
	if (file != null) {
	    String fn = FilenameUtils.getName(file.getAbsolutePath());
	    // Substitute images are named original name plus ".$.jpg", e.g. "a.nef.$.jpg".
	    isSub = (fn.length() >= 8) && fn.endsWith(".$.jpg");
	}
	return isSub;
    }

    /**
     * Retrieves the name of the original image's file name. Returns null, if the
     * provided file is not a valid substitute image file.
     *
     * @param subFile the substitute image file.
     * @return original file name.
     */
    public final static String getOriginalFileNameFromSubstitue(File subFile
    ) {
	String origName = null;
	if (isFileSubstituteFile(subFile)) {
	    String subPath = subFile.getAbsolutePath();
	    // Removes the six characters of ".$.jpg", so "/x/a.nef.$.jpg" gives "/x/a.nef".
	    origName = subPath.substring(0, subPath.length() - 6);
	}
	return origName;
    }

    /**
     * Retrieves the original image's file. Returns null, if the provided file
     * is not a valid substitute image file or the original file does not exist.
     *
     * @param subFile the substitute image file.
     * @return original file.
     */
    public final static File getOriginalFileFromSubstitue(File subFile
    ) {
	File origFile = null;
	String origFileName = getOriginalFileNameFromSubstitue(subFile);
	if (origFileName != null) {
	    origFile = new File(origFileName);
	    if (!origFile.exists()) {
		origFile = null;
	    }
	}
	return origFile;
    }

    /**
     * Returns the file extension of an original image's file name. Returns null,
     * if the provided file is not a valid substitute image file.
     *
     * @param sufStrFile the substitute image file.
     * @return original file extension.
     */
    public static String getOriginalFileExtension(File sufStrFile) {
	String ext = null;
	// Returns null whenever the original file does not exist on disk, not only when the name is
	// not a substitute.
	File orgFile = getOriginalFileFromSubstitue(sufStrFile);
	if (orgFile != null) {
	    ext = getFileExtension(orgFile);
	}
	return ext;
    }

    public static String getFileExtension(File file
    ) {
	// Unlike getPlugInDescriptor the case is kept here; a file with no extension gives null.
	String ext = "." + FilenameUtils.getExtension(file.getAbsolutePath());
	if (ext.length() < 2) {
	    ext = null;
	}
	return ext;
    }

    public static void hideFile(File file) throws IOException {
	Path path = file.toPath();
	FileStore fileStore = Files.getFileStore(path);
	if (fileStore.supportsFileAttributeView(DosFileAttributeView.class)) {
	    DosFileAttributeView dosFileAttributeView = Files.getFileAttributeView(path, DosFileAttributeView.class);
	    dosFileAttributeView.setHidden(true);
	}
    }

    public void dumpStatus() {
	GenLog.dumpFormattedMessage("" + descriptorMap.size() + " plug-ins found in " + pluginDirectory.getAbsolutePath());
	for (OtherFormatsDescriptor descriptor : descriptorMap.values()) {
	    descriptor.dump();
	}
    }
    
    public boolean hasVideoPlugin() {
	// Video support is recognized only through registered ".mp4" or ".mov" descriptors.
	return descriptorMap.containsKey(".mp4") || descriptorMap.containsKey(".mov");
    }
    
    public JSONArray getSupportedVideoTypesAsJsonArray() {
	JSONArray ret = new JSONArray();
	// The keys come out in sorted order because the map is a TreeMap.
	for (String ext : descriptorMap.keySet()) {
	    if (CcXMPUtils.isSupportedVideoExtension(ext)) {
		ret.put(ext);
	    }
	}
	return ret;	
    }
}

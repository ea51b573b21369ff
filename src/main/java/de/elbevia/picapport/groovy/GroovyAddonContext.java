/*
 * Holds one Groovy addon's name, directory, instance handler and JSON configuration, which is read
 * from config.json in the addon directory. The constructor rejects null arguments, loads the
 * configuration, links the handler back to this context and runs the handler's init, in that
 * order, so init can already read the configuration. The put methods change the configuration only
 * in memory; updateConfigFile writes it to disk and runs init again. The remaining methods
 * delegate to the handler, to GroovyManager or to PicApportPluginAction.
 */
package de.elbevia.picapport.groovy;

import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.plugins.IPicApportPlugInLogger;
import de.elbevia.picapport.plugins.PicApportPluginAction;
import de.elbevia.picapport.plugins.PluginLogger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import net.brarara.util.GenLog;

import org.json.JSONObject;

public class GroovyAddonContext implements IAddonContext {
	private String addonName;
	private File addonDirectory;
	private GroovyAddonInstanceHandler groovyAddonInstanceHandler = null;
	private IPicApportPlugInLogger logger = null;
	private File addonConfigFile = null;
	private JSONObject addonConfigJSON = null;
	
	private GroovyAddonContext() {
		super();
	}

	public GroovyAddonContext(String addonName, File addonPath, GroovyAddonInstanceHandler groovyAddonInstanceHandler) {
		super();
		if (addonName==null)
			throw new NullPointerException ("addonName");
		if (addonPath==null)
			throw new NullPointerException ("addonDirectory");
		if (groovyAddonInstanceHandler==null)
			throw new NullPointerException ("groovyAddonInstanceHandler");
			
		this.addonName = addonName;
		this.addonDirectory = addonPath;
		this.groovyAddonInstanceHandler = groovyAddonInstanceHandler;
		
		// The config file path is built from the addon directory's absolute path.
		addonConfigFile = new File(addonPath.getAbsolutePath() + File.separator
				+ "config.json");
		
		loadOptionalConfigFile();
		// The handler must get this context before runInit so that init can use the context.
		this.groovyAddonInstanceHandler.setGroovyAddonContext(this);
		this.groovyAddonInstanceHandler.runInit();
	}
	
	/**
	 * Starts from an empty JSON object, so a missing file or a failed read leaves an empty
	 * configuration rather than null.
	 */
	private void loadOptionalConfigFile() {
		try {
			addonConfigJSON = new JSONObject();
			if (addonConfigFile.exists()) {
				addonConfigJSON = PicApportUtil.readJsonFromFile(addonConfigFile);
			}
		} catch (Exception ex) {
			GenLog.dumpException(ex);
		}
	}

	private Object getParameter(String parName) {
		Object result = null;

		if (addonConfigJSON.has(parName)) {
			result = addonConfigJSON.get(parName);
		}
		return result;
	}
	
	/**
	 * A missing parameter yields null, and unboxing it throws. A non-Boolean value, such as the
	 * string "true", fails the cast. Both exceptions are caught, and defaultValue is returned.
	 */
	@Override
	public boolean getConfigParAsBoolean(String parName,
			boolean defaultValue) {
		getParameter(parName);
		try {
			return (Boolean)getParameter(parName);
		} catch (Exception ex) {
			// Fail silent and take defaultValue implicitly
		}
		return defaultValue;
	}

	@Override
	public String getConfigParAsString(String parName, String defaultValue) {
		// Any stored value is converted with toString; for example, a stored boolean true becomes
		// "true". A missing value returns defaultValue.
		Object obj = getParameter(parName);
		return null!=obj?obj.toString():defaultValue;
	}

	@Override
	public void putConfigPar(String parName, String value) {
		if (parName==null)
			throw new NullPointerException ("name");
		if (value==null)
			throw new NullPointerException ("value");
		addonConfigJSON.put(parName, value);
	}

	@Override
	public void putConfigPar(String parName, boolean value) {
		if (parName==null)
			throw new NullPointerException ("name");
		addonConfigJSON.put(parName, value);
	}

	/**
	 * This method writes the config parameters to the config file and reinitializes the addon.
	 * @throws IOException
	 */
	@Override
	public void updateConfigFile() throws IOException {
		// Locking on the config file object serializes writes and re-initializations made through
		// this context.
		synchronized (addonConfigFile) {
			PicApportUtil.writeJsonToFile(addonConfigJSON, addonConfigFile);
			groovyAddonInstanceHandler.runInit();
		}
	}
 
	@Override
	public IPicApportPlugInLogger getLogger() {
		// The logger is created on first use with a prefix built from the addon name.
		if (null == logger) {
			logger = new PluginLogger("Groovy-"+addonName+":");
		}
		return logger;
	}

	@Override
	public File getAddonPath() {
		return addonDirectory;
	}

	@Override
	public String getAddonName() {
		return addonName;
	}

	public IPicApportGroovyAddon getGroovyAddonInstance(boolean createInstanceOnFirstAccess) {
		return groovyAddonInstanceHandler.getAddonInstance(createInstanceOnFirstAccess);
	}

	public void setFunctionDescriptor(FunctionDescriptor funcDes) {
		groovyAddonInstanceHandler.setFunctionDescriptor(funcDes);
	}
	
	/* (non-Javadoc)
	 * @see de.elbevia.picapport.groovy.IAddonContext#rescanDirectoryAfterUpdate(java.io.File)
	 */
	@Override
	public void rescanDirectoryAfterUpdate(File fileInDirectoryThatMustRescan) {
		GroovyManager.getInstance().rescanDirectoryAfterUpdate(fileInDirectoryThatMustRescan);
	}

	/*
	 * @see de.elbevia.picapport.groovy.IAddonContext#i18n(java.lang.String)
	 */
	@Override
	public String i18n(String id) {
		return groovyAddonInstanceHandler.i18n(id);
	}

	@Override
	public String i18n(String defaultText, Map translatedTexts) {
		// Uses the JVM default locale's language code; for example, "de" looks up the "de" entry,
		// and if there is none, defaultText is returned.
		String language  = Locale.getDefault().getLanguage();
		Object translatedText = translatedTexts.get(language);
		return null!=translatedText?translatedText.toString():defaultText;
		
	}

	@Override
	public PicApportPluginAction createAction(String id, File file) {
		return new PicApportPluginAction(id, file);
	}

	@Override
	public PicApportPluginAction createAction(String id, String path) {
		return new PicApportPluginAction(id, path);
	}
}

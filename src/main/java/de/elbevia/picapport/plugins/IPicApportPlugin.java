package de.elbevia.picapport.plugins;

import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * Contract of a plug-in. The class named by the manifest attribute "PicApport-Plugin" of a plug-in jar
 * implements it.
 * 
 */
public interface IPicApportPlugin
	{
	/**
	 * Initializes the plug-in.
	 * 
	 * @param picApportHomeDir home folder; null for internal plug-ins
	 * @param baseProperties the properties of the plug-in; null for internal plug-ins
	 * @param logger the logger to use
	 * @return the file formats the plug-in handles
	 */
	public List<OtherFormatsDescriptor> init(File picApportHomeDir, Properties baseProperties, IPicApportPlugInLogger logger);
	}

/*
 * Applies property values sent for a resource to its file's attributes and records for each
 * property whether that worked. process walks the list in order and matches each property by local
 * name to a time group or to Win32 attribute flags. Properties with other names keep status 403.
 * Each time group is written at most once per processor: the first matching property parses and
 * sets the time, and later ones reuse its stored status.
 */
package de.elbevia.picapport.server.servlet.webdav;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.brarara.util.GenLog;

public class WebdavPropertyProcessor {

	private WebResource resource;
	private FileTime 		 creationDateTime;
	private Path 				 filePath;
	private int		 			 creationDateTimeStatus = WebdavProperty.STATUS_IF_PROPERTY_IS_UNKONW;
	private FileTime 		 lastAccessDateTime = null;
	private int		 			 lastAccessDateTimeStatus = WebdavProperty.STATUS_IF_PROPERTY_IS_UNKONW;
	private FileTime 		 lastModifiedDateTime = null;
	private int		 			 lastModifiedDateTimeStatus = WebdavProperty.STATUS_IF_PROPERTY_IS_UNKONW;
	
  private boolean setAttrReadOnly=false;
  private boolean setAttrHidden  =false;

	private static final long WIN32_ATTR_ARCHIVE 		=	0x20L;
	private static final long WIN32_ATTR_DIRECTORY 	= 0x10L;
	private static final long WIN32_ATTR_SYSTEM 		= 0x04L;
	private static final long WIN32_ATTR_HIDDEN 		= 0x02L;
	private static final long WIN32_ATTR_READONLY 	= 0x01L;

  public WebdavPropertyProcessor(WebResource res) {
		this.resource = res;
		this.filePath=res.getFile().toPath();
	}
  
  public void process(List<WebdavProperty> props){
  	for(int idx=0;idx<props.size();idx++){
			processProperty(props.get(idx));
  	}
  }
	
  
  
  private void processProperty(WebdavProperty p) {
  	
		if(		 "Win32LastModifiedTime".equals(p.getLocalName())
				||"getlastmodified".equals(p.getLocalName())
				||"lastmodified".equals(p.getLocalName())
				)	
		{
			// A null field marks the group as not yet handled. A value not in RFC 1123 form throws
			// out of process and leaves the field null.
			if(null==lastModifiedDateTime){
				lastModifiedDateTime = parseDate(p.getValue());
				lastModifiedDateTimeStatus = setFileAttr("lastModifiedTime", lastModifiedDateTime);
			}
			p.setStatusCodeForResponse(lastModifiedDateTimeStatus);
		} else if("Win32CreationTime".equals(p.getLocalName())
				||"creationdate".equals(p.getLocalName())
				)				
		{
			if(null==creationDateTime){
				creationDateTime = parseDate(p.getValue());
				creationDateTimeStatus = setFileAttr("creationTime", creationDateTime);
			}
			p.setStatusCodeForResponse(creationDateTimeStatus);
		}else 
			if(	"Win32LastAccessTime".equals(p.getLocalName())
			 || 
					"".equals(p.getLocalName())
				)			
		{
			if(null==lastAccessDateTime){
				lastAccessDateTime = parseDate(p.getValue());
				lastAccessDateTimeStatus = setFileAttr("lastAccessTime", lastAccessDateTime);
			}
			p.setStatusCodeForResponse(lastAccessDateTimeStatus);
		} else
			if("Win32FileAttributes".equals(p.getLocalName()))
		{
 			// The value is a hexadecimal flag set, so "21" is 0x21, archive plus read-only. A
 			// non-hex value throws NumberFormatException out of process.
 			Long.parseLong(p.getValue(), 16);
			p.setStatusCodeForResponse(
					processWin32FileAttributes("Win32FileAttributes", Long.parseLong(p.getValue(), 16))
					); 
			return;
		}
  	
  	
  }

	private int processWin32FileAttributes(String name, long val) 
  {
		try {
			// The directory flag cannot be applied to a plain file, so this check fails before any
			// attribute changes.
			if((val & WIN32_ATTR_DIRECTORY)!=0) {
				if(!this.resource.isDirectory()) {
					throw new RuntimeException("Cannot change files-attr to directory.");
				}
			}
			// Archive and system are only ever switched on, while hidden and read-only are set to
			// their bit's value, so "21" sets archive and read-only and clears hidden. These use
			// the "dos" view; where that view is missing the exception yields 403, possibly after
			// earlier attributes were already set.
			if((val & WIN32_ATTR_ARCHIVE)!=0) {
				Files.setAttribute(filePath, "dos:archive", true);
			}
			if((val & WIN32_ATTR_SYSTEM)!=0) {
				Files.setAttribute(filePath, "dos:system", true);
			}
			Files.setAttribute(filePath, "dos:hidden", (val & WIN32_ATTR_HIDDEN)!=0);
			Files.setAttribute(filePath, "dos:readonly", (val & WIN32_ATTR_READONLY)!=0);
			if(GenLog.isTracelevel(4)) {GenLog.dumpMessage("       WebdavPropertyProcessor.processWin32FileAttributes.setFileAttr name="+name+" value="+val );}
			return 200;
		} catch (Exception e) {
			GenLog.dumpExceptionError("WebdavPropertyProcessor.setFileAttr name="+name+" value="+val,e);
			return WebdavProperty.STATUS_IF_PROPERTY_IS_UNKONW;
		}
	}

  
  /**
   * Sets one attribute by name in the default "basic" view, such as "lastModifiedTime" with a
   * FileTime. Success maps to 200 and any exception to 403.
   */
  public int setFileAttr(String name, Object val) {
		try {
			Files.setAttribute(filePath, name, val);
			if(GenLog.isTracelevel(4)) {GenLog.dumpMessage("       WebdavPropertyProcessor.setFileAttr name="+name+" value="+val );}
			return 200;
		} catch (Exception e) {
			GenLog.dumpExceptionError("WebdavPropertyProcessor.setFileAttr name="+name+" value="+val,e);
			return WebdavProperty.STATUS_IF_PROPERTY_IS_UNKONW;
		}
	}

	/**
	 * Expects HTTP-style RFC 1123 text with weekday, day, month name, year, time and zone.
	 */
	private FileTime parseDate(String dateString) 
	{
		return FileTime.from(ZonedDateTime.parse(dateString
																						,DateTimeFormatter.RFC_1123_DATE_TIME)
																						.toInstant()
												);
		
	}
}

package de.elbevia.picapport.server.servlet;

import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.base.CcPrimkeyGenerator;
import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.imageutils.CcJpegMetaDataParser;
import de.elbevia.imageutils.CcXMPUtils;
import de.elbevia.picapport.PicApportPhotoSyncManager;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.db.Usertags;
import de.elbevia.picapport.directoryservices.FileSystemMonitor;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenDate;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONArray;
import org.json.JSONObject;

public class PicApportUploadServlet extends HttpServlet
{

	/**
	 * Formats dates as "yyyy-MM-dd", so initVarValues can cut fixed positions: year at 0-4, month
	 * at 5-7, day from 8 on.
	 */
	private static SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
	public static final String SERVLET_PATH = "/upload";

	public static File uploadTempDirectory = null;

	/**
	 * The order here must match the indices filled in initVarValues. $YYYY$/$MM$/$DD$ come from
	 * the photo's creation date, $UYYY$/$UM$/$UD$ from the upload day.
	 */
	private final static String VARS[] = {//
		"$UID$",//
		"$YYYY$",//
		"$MM$",//
		"$DD$",//
		"$TITLE$",//
		"$UYYY$",//
		"$UM$",//
		"$UD$"//
	};

	public static File getUploadTempDirectory()
	{
		if (null == uploadTempDirectory)
		{
			uploadTempDirectory = PicApportProperties.getInstance().getFileInPicApportHome("uploadtemp");
		}
		return uploadTempDirectory;
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		process(request, response);
	}

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		// GET is left to the HttpServlet default, which rejects it; uploads are POST only.
		super.doGet(request, response);
	}

	private void process(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		final UserSession userSession = PicApportSession.getInstance(request).getUserSession();
		try
		{
			// Passing null means no per-file results are collected, so the first failing file ends
			// the request with an error.
			this.process(request, response, userSession, null);
		}
		catch (Exception e)
		{
			GenLog.dumpException(e);
			// The client gets status 500 with the exception message as plain body text.
			response.setStatus(500);
			final ServletOutputStream responseStream = response.getOutputStream();
			responseStream.print(e.getLocalizedMessage());
			responseStream.close();
		}
	}

	/**
	 * physically copies the uploaded file to the file repository, registers the photo in the DB and applies the metadata
	 *
	 * @param request request object
	 * @param response response object
	 * @param userSession user session
	 * @param resultJson json object containing the results of this operation; json object will be modified; will be ignored
	 *                   if null; to be json encoded before sending it as response
	 * @throws Exception
	 */
	protected final void process(final HttpServletRequest request,

								 final HttpServletResponse response,

								 final UserSession userSession,

								 JSONObject resultJson) throws Exception
	{
		if (GenLog.isTracelevel(4))
		{
			GenLog.dumpDebugMessage("PicApportUploadServlet.process().configuration:");
			GenLog.dumpDebugMessage("PicApportUploadServlet.UploadTempDirectory=" + getUploadTempDirectory());
			GenLog.dumpDebugMessage("PicApportUploadServlet.UploadMaxMemorysize=" +
			                        PicApportProperties.getInstance().getUploadMaxMemorysize());
			GenLog.dumpDebugMessage("PicApportUploadServlet.UploadMaxRequestsize=" +
			                        PicApportProperties.getInstance().getUploadMaxRequestsize());
		}

		if (!userSession.hasPermission(Permission.PAP_ACCESS_UPLOADS))
		{
			throw new ServletException("Upload: Access denied");
		}

		if (PicApportProperties.getInstance().isDemoMode())
		{
			throw new ServletException("No uploads in demo mode");
		}

		final DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setSizeThreshold(PicApportProperties.getInstance().getUploadMaxMemorysize());
		factory.setRepository(getUploadTempDirectory());

		final ServletFileUpload upload = new ServletFileUpload(factory);

		upload.setHeaderEncoding("UTF-8");
		upload.setSizeMax(PicApportProperties.getInstance().getUploadMaxRequestsize());

		final List<FileItem> multiFiles = upload.parseRequest(request);

		// Form fields are read in the order they arrive in the multipart body. So "title" and
		// "metadata" only apply to files that come after them, and stay in force for all later
		// files.
		String title = "";
		File file;
		JSONArray processedFiles = null;

		JSONObject metadata = null;

		// With resultJson, each file gets a result entry and a rejected file is skipped. Without
		// it, the first rejected file throws and aborts the rest; files already stored stay
		// stored.
		if (null != resultJson)
		{
			processedFiles = new JSONArray();
			resultJson.put("processedFiles", processedFiles);
		}

		JSONObject processedFile;
		for (FileItem item : multiFiles)
		{
			if (!item.isFormField())
			{
				//regular file
				// Handle Form Fileupload
				String fieldName = item.getFieldName(); //not used
				String fileName = item.getName();
				String contentType = item.getContentType();
				boolean isInMemory = item.isInMemory();
				long sizeInBytes = item.getSize();

				processedFile = null;
				if (null != processedFiles)
				{
					//remember the file we are currently processing:
					processedFile = new JSONObject()//
						.put("fileName", fileName)//
						.put("contentType", contentType)//
						.put("sizeInBytes", sizeInBytes);

					processedFiles.put(processedFile);
				}

				// The per-file limit is checked here, separately from the whole-request limit set
				// on the parser.
				if (sizeInBytes > PicApportProperties.getInstance().getUploadMaxFilesizeBytes())
				{
					if (null != processedFile)
					{
						processedFile.put("result", "Server Error: File too big.");
						continue;
					}
					else
					{
						throw new ServletException("Server Error: File too big.");
					}
				}

				//make sure the content type is supported:
				if (!isContentTypeSupported(contentType))
				{
					if (null != processedFile)
					{
						processedFile.put("result", "Server Error: Invalid content type");
						continue;
					}
					else
					{
						throw new ServletException("Server Error: Invalid content type " + contentType);
					}
				}

				// The temp file lives in the same directory the parser uses for large items. Its
				// extension follows the content type, so later type checks on the moved file see a
				// matching suffix.
				file = File.createTempFile("pa-upload-",//
				                           CcXMPUtils.getDefaultExtensionForContentType(contentType),//
				                           getUploadTempDirectory());

				//Write contents of the uploaded item to the temporary file:
				item.write(file);

				//copy the file (and perform other actions):
				String photoId = copyFileToFotos(file, fileName, userSession.getUid(), title, metadata, contentType);

				if (null != processedFile)
				{
					processedFile.put("photoID", photoId);
					processedFile.put("result", "OK");
				}

			}
			else
			{
				// Handle Form Field.
				if ("title".equalsIgnoreCase(item.getFieldName()))
				{
					// A title sent after a file does not affect that file.
					title = item.getString("UTF-8").trim();
				}
				if ("metadata".equalsIgnoreCase(item.getFieldName()))
				{
					metadata = new JSONObject(item.getString("UTF-8"));
					if (GenLog.isTracelevel(4))
					{
						GenLog.dumpDebugMessage("PicApportUploadServlet.process metadata received:");
						GenLog.dumpMessage(metadata.toString(2));
					}
				}
			}
		}
	}

	/**
	 * returns true if the given content type is supported
	 *
	 * @param contentType content type
	 * @return true if and only if the given content type is supported
	 */
	private boolean isContentTypeSupported(final String contentType)
	{
		// With video upload enabled, any content type that supports XMP is accepted. Otherwise
		// only JPEG is.
		if (PicApportProperties.getInstance().getVideoUploadIsPossible())
		{
			return CcXMPUtils.doesContentTypeSupportXMP(contentType, true);
		}
		else
		{
			return "image/jpeg".equalsIgnoreCase(contentType);
		}
	}

	/**
	 * physically copies the uploaded file to the file repository, registers the photo in the DB and applies the metadata
	 *
	 * @param file uploaded file
	 * @param fileName name of the uploaded file
	 * @param uid user id of the user who uploaded the file
	 * @param title title of the uploaded photo
	 * @param metadata json object containing the metadata to be inserted into the image; may contain "photoID" and
	 *                 "doSyncCheck"
	 * @param contentType content type of the uploaded file
	 * @return the new photo id
	 * @throws ServletException thrown in case of an error
	 */
	private String copyFileToFotos(final File file,//
	                               final String fileName,//
	                               final String uid,//
	                               final String title,//
	                               JSONObject metadata,//
	                               final String contentType) throws ServletException
	{
		String photoId = null;
		try
		{
			//try to get a photoId from the metadata:
			if (null != metadata && metadata.has("photoID"))
			{
				// A client-supplied photoID is accepted only if it is non-blank and unknown to the
				// database. Unless doSyncCheck is false, it must also be absent from the sync
				// list.
				final String requestPhotoId = metadata.getString("photoID").toString().trim();

				if (requestPhotoId.length() > 0)
				{
					boolean syncCheck = true;
					if (metadata.has("doSyncCheck"))
					{
						syncCheck = metadata.getBoolean("doSyncCheck");
					}
					if (syncCheck)
					{
						//check if this photoID has already been uploaded before:
						if (PicApportPhotoSyncManager.getInstance().doesPhotoIdExist(requestPhotoId))
						{
							throw new RuntimeException("Upload Error. PhotoID already exists in syncedPhotoIDs.txt: " + requestPhotoId);
						}
					}

					try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper())
					{
						if (dbWrapper.doesPhotoIdExist(requestPhotoId))
						{
							throw new RuntimeException("Upload Error. PhotoID already exists in database: " + requestPhotoId);
						}
					}

					//everything is fine, now we use this photo ID:
					photoId = requestPhotoId;

					//now remember this photoId:
					PicApportPhotoSyncManager.getInstance().addSyncId(requestPhotoId);
				}
			}
			//if photoId is still null, we create a new one:
			if (null == photoId)
			{
				// Also reached when photoID is present but blank after trimming.
				photoId = PicApportUtil.createUniquePhotoID();
			}

			final PicApportProperties papProps = PicApportProperties.getInstance();

			final String uploadPath = papProps.getUploadPath();
			final String uploadRoot = papProps.getUploadRoot();

			//only the last name part of the client's file name is used, so it cannot leave the upload directory:
			String destFileName = new File(fileName).getName();
			//replace the generic name "image.jpg" with a unique one:
			if ("image.jpg".equalsIgnoreCase(fileName.trim()))
			{
				// Colons from the generated key are replaced because they are not allowed in file
				// names on Windows.
				destFileName = "image-" + CcPrimkeyGenerator.generateLongPrimkeyString().replace(":", "-") + ".jpg";
			}

			//try to get the creation date from the uploaded image
			Date originalCreationDate = null;

			try
			{
				originalCreationDate = new CcImageMetaDataExtractor(file).getCreationDateExt();
				//dates before 1970 are treated as unknown
				if (null != originalCreationDate && new GenDate(originalCreationDate).get(Calendar.YEAR) < 1970)
				{
					originalCreationDate = null;
				}
			}
			catch (Exception e)
			{
				// A failure to read the date is only logged; the upload continues with the current
				// time.
				if (GenLog.isTracelevel(4))
				{
					GenLog.dumpException(e);
				}
				else
				{
					GenLog.dumpExceptionError("PicApportUploadServlet.copyFileToFotos.getOriginalCreationDate", e);
				}
			}

			if (null == originalCreationDate)
			{
				originalCreationDate = new Date(System.currentTimeMillis());
			}
			//add user specific upload tag and user specific tags:
			String uploadTag = papProps.getUploadTag();
			// Gives the form "<uploadTag>/<prefix><uid>", so each user's uploads get their own
			// tag.
			uploadTag += "/" + papProps.getUploadTagUseridprefix() + uid;
			final CcJpegMetaDataParser jpegParser = new CcJpegMetaDataParser(title, papProps.getUploadTagPrefix(), uploadTag, metadata);

			//initialize array that contains variable values:
			final String varValues[] = initVarValues(PicApportUtil.escapeStringAsFilename(uid),//
			                                         PicApportUtil.escapeStringAsFilename(jpegParser.getTitle()), //
			                                         originalCreationDate);

			//get path:
			final String uploadDir = StringUtil.substString(uploadPath, VARS, varValues);
			final File imageDir = new File(uploadRoot + File.separator + uploadDir);
			final File destFile = new File(imageDir.getAbsolutePath() + File.separator + destFileName);

			if (GenLog.isTracelevel(3))
			{
				GenLog.dumpInfoMessage("PicApportUploadServlet.copyFileToFotos: from " + file.getAbsolutePath() + " to " + destFile.getAbsolutePath());
			}

			//Write metadata into uploaded image
			jpegParser.applyToFile(file, photoId);

			//create directory and move image:
			imageDir.mkdirs();

			final Path sourceFile = file.toPath();
			final Path targetFile = destFile.toPath();

			//tell the file monitor that we are about to add a new file
			FileSystemMonitor.getInstance().temporaryIgnoreFile(destFile);

			try
			{
				Files.move(sourceFile, targetFile, StandardCopyOption.ATOMIC_MOVE);
			}
			catch (final IOException exception)
			{
				if (GenLog.isTracelevel(4))
				{
					GenLog.dumpWarningMessage("Atomic move not supported for: " + destFile.getAbsolutePath());
				}
				// This fallback replaces an existing file with the same name in the target
				// directory.
				Files.move(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
			}
			//now create some entry in the database:
			try (final DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper())
			{

				//we assume that the content type and the file extension have already been checked here,
				//so we do not have to do it here and can use the isValidPhotoFile method:

				PhotoInFileSystem photoFromFileSystem = null;

				if (PhotoInFileSystem.isValidPhotoFile(destFile))
				{
					//it is, so we  create a normal file system entry
					photoFromFileSystem = new PhotoInFileSystem(destFile);
				}
				else
				{
					//it is not a photo, but perhaps there is some plugin to convert
					//these files to photos:
					OtherFormatsDescriptor plugInDescriptor = PluginManager.getInstance().getPlugInDescriptor(destFile);
					if (null != plugInDescriptor && plugInDescriptor.isOtherFileFormatPlugin())
					{
						// OK, we have a plugin that can handle these
						final File substituteFile = plugInDescriptor.getSubstituteFile(destFile);
						if (null != substituteFile)
						{
							//then we can create a photo:
							photoFromFileSystem = new PhotoInFileSystem(destFile, substituteFile);
							try
							{
								// The photo file stays locked while the plugin writes the
								// substitute JPEG, and is unlocked even if that fails.
								photoFromFileSystem.lockPhotoFile();
								plugInDescriptor.createSubstitute(photoFromFileSystem.getFileWithJpgImage(), photoFromFileSystem.getOriginalFile());
							}
							finally
							{
								photoFromFileSystem.unlockPhotoFile();
							}
						}
					}
				}

				//now let's see if we have a photo object:
				if (null != photoFromFileSystem)
				{
					//before inserting it into the database, we make sure that no GROOVY script wants to exclude it anyway:
					if (PicApportUtil.shouldFotoFileRemovedByGroovy(destFile))
					{
						//then we do not insert this into the db
						return photoId;
					}
					dbWrapper.updatePhoto(photoFromFileSystem);

					// Applies the configured user tag only for the uploading user, and only if the
					// photo can be found again by its DB path name.
					if (papProps.hasUploadUserTag())
					{
						final ODocument photo = dbWrapper.getPhotoDocumentByFileName(photoFromFileSystem.getPathNameForDB());
						if (null != photo)
						{
							//now add the user tag to the user tags for this file:
							final Usertags usertags = dbWrapper.getUserTagsForPhoto(photo, uid);

							//now set the user tag:
							usertags.setTags(papProps.getUploadUserTag());

							//and write the usertags:
							dbWrapper.updateUserTags(usertags, false);
						}
					}
				}
				else
				{
					//no photo could be created: remove the file again:
					destFile.delete();
					throw new RuntimeException("Upload Error. File type problem: " + destFile.getAbsolutePath());
				}
			}
		}
		catch (final Exception e)
		{
			if (GenLog.isTracelevel(4))
			{
				GenLog.dumpException(e);
			}
			else
			{
				GenLog.dumpExceptionError("PicApportUploadServlet.copyFileToFotos", e);
			}
			// Every failure, including duplicate IDs and type problems, reaches the caller as a
			// ServletException carrying only the message text.
			throw new ServletException("Server Error: " + e.getLocalizedMessage());
		}
		finally
		{
			//delete the temporary file that contains the uploaded data
			file.delete();
		}
		return photoId;
	}

	/**
	 * Initialize array that contains variable values.
	 *
	 * @param uid user id
	 * @param title title
	 * @param originalCreationDate the original creation date of the uploaded image
	 * @return array of variable values that can be inserted into the path to substitute the variables
	 */
	private String[] initVarValues(final String uid, final String title, final Date originalCreationDate) {
		final String varValues[] = new String[VARS.length];
		final String ucyyyymmdd;
		final String syyyymmdd;
		synchronized (dateformat) {
			ucyyyymmdd = dateformat.format(originalCreationDate);
			syyyymmdd = dateformat.format(new Date(System.currentTimeMillis()));
		}

		varValues[0] = uid;
		varValues[1] = ucyyyymmdd.substring(0, 4);
		varValues[2] = ucyyyymmdd.substring(5, 7);
		varValues[3] = ucyyyymmdd.substring(8);
		varValues[4] = title.length() > 0 ? title : "untitled";

		varValues[5] = syyyymmdd.substring(0, 4);
		varValues[6] = syyyymmdd.substring(5, 7);
		varValues[7] = syyyymmdd.substring(8);

		for (int j = 0; j < varValues.length; j++)
		{
			if (varValues[j] == null)
			{
				// Null values become empty strings, so the path substitution never inserts "null".
				varValues[j] = "";
			}
		}
		return varValues;
	}

}

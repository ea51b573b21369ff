package de.elbevia.picapport.directoryservices;

import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.picapport.db.Field;
import de.elbevia.picapport.db.Photo;

import java.io.File;
import java.util.Date;

import net.brarara.util.GenDate;
import net.brarara.util.GenLog;

/**
 * Collects the date range and a common title of the photos of one directory.
 */
public class DirectoryStatistic {

    private String directoryName=null;
    private Date oldestPhotoDate=null;
    private Date newestPhotoDate=null;

    // Indicates that all photo-titles found so far are equal.
    // If directoryTitle is null, the first photo-title that cannot be matched
    // to photo-filename, becomes the directoryTitle.
    // Of course, this value will not change, as long as there is not directoryTitle yet
    private boolean isTitleUnique=true;

    // directoryTitle will be created out of folder.jpg.
    private boolean titleFromFolderJpg=false;

    // collect an title for this directory to connect the individual photo titles with
    private String directoryTitle=null;


    private DirectoryStatistic() {

    }

    public DirectoryStatistic(String directoryName) {
        try {
            // Keeps only the last path component; when the name contains no separator, the whole
            // name is kept.
            this.directoryName = directoryName.substring(directoryName.lastIndexOf(File.separator)+1);
        } catch (Exception e) {
            GenLog.dumpException(e);
            this.directoryName="root";
        }
    }

    public void update(Photo thePhoto){
        updateDates(thePhoto.getCreationDate());
        updateTitle(thePhoto.getFileName(),thePhoto.getTitle());
    }

    public void update(ODocument theODocument){
        updateDates((Date)theODocument.field(Field.PHOTO_CREATION_DATE.getName()));
        updateTitle(theODocument.field(Field.PHOTO_FILE_NAME.getName()),
                    theODocument.field(Field.PHOTO_TITLE.getName()));
    }

    private void updateTitle(String theFilename,String thePhotoTitle) {

        if (!titleFromFolderJpg) {
            // A folder.jpg title, unless it only repeats the file name, overrides everything else
            // and freezes the directory title.
            if (theFilename.toLowerCase().endsWith("folder.jpg") && null!=thePhotoTitle && !theFilename.startsWith(thePhotoTitle)) {
                // if we have found the folder.jpg, we definitely take the photoTitle as directoryTitle
                this.directoryTitle=thePhotoTitle;
                titleFromFolderJpg=true;

            } else {
                // Update directory-title if photo-title is defined
                if (null == directoryTitle || isTitleUnique) {
                    // A title that merely starts the file name is taken as derived from the file
                    // name and ignored.
                    if (null != thePhotoTitle && !theFilename.startsWith(thePhotoTitle)) {
                        // ignore photoTitles from filename
                        updateTitle(thePhotoTitle);
                    }
                }
            }
        }

    }


    private void updateTitle(String thePhotoTitle) {

        if (null == directoryTitle) {
            // initialize title on first document
            this.directoryTitle = thePhotoTitle;
        } else if (isTitleUnique) {
            if (null != thePhotoTitle) {
                // perform this operation only, if (a) isTitleUnique=true (b) photo-title defined
                isTitleUnique = this.directoryTitle.equals(thePhotoTitle);
                if (!isTitleUnique) {
                    this.directoryTitle = directoryName + " (" + this.directoryTitle + ")";
                }
            }
        }
    }

    /**
     * Expects a non-null date once a first date is set; a null date on a later call throws.
     */
    private void updateDates(Date creDate) {
        // start date
        if (null == oldestPhotoDate || creDate.before(oldestPhotoDate)) {
            oldestPhotoDate = creDate;
        }
        // end date
        if (null == newestPhotoDate || creDate.after(newestPhotoDate)) {
            newestPhotoDate= creDate;
        }
    }


    public Date getOldestPhotoDate() {
        return oldestPhotoDate;
    }


    public Date getNewestPhotoDate() {
        return newestPhotoDate;
    }

    public String getDirectoryTitle() {
        // Falls back to the directory name when no photo supplied a usable title.
        return (directoryTitle != null ? directoryTitle : directoryName);
    }

    public void updateToDocument(ODocument theDirDoc) {
        // save oldest and newest date to directory
        theDirDoc.field(Field.DIRECTORY_OLDEST_PHOTO.getName(), oldestPhotoDate);
        theDirDoc.field(Field.DIRECTORY_NEWEST_PHOTO.getName(), newestPhotoDate);
        // set directoryTitle from title of photos
        theDirDoc.field(Field.DIRECTORY_TITLE.getName(), getDirectoryTitle());
        // traceLevel 4: dump
        if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("DirectoryStatistic.updateToDocument " + getDirectoryTitle() + ": " + new GenDate(oldestPhotoDate) + " <--> " + new GenDate(newestPhotoDate));
        }

    }
}

/*
 * Holds one user's rating and space-separated tags for one photo and mirrors them to a Usertags
 * document in an OrientDB database. Both loading and updating find that document through the
 * idxUtUserPhoto index on the (userId, photo) key. An update deletes the document once the entry
 * has neither a like nor tags, and it can then recount the photo's likes through updateLikes.
 * Static helpers build per-user import and backup file paths under the user directory.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import de.elbevia.picapport.userservices.UserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.brarara.util.GenLog;

import org.json.JSONObject;

public final class Usertags {
    /**
     * CLASSNAME_xxx contains the schema name of this class
     */
    public static final String CLASSNAME_USERTAGS = Usertags.class.getSimpleName();

    public static final String IMPORT_DIRIECTORY = "utimport";
    public static final String BACKUP_DIRIECTORY = "utbackup";


    /**
     * recIdPhoto is record id of the photo that has been liked or tagged
     */
    private String recIdPhoto;

    private String userId;

    /**
     * A rating above zero counts as a like.
     */
    private int rating = 0;

    private String tags = null;

    /**
     * Derived from tags by createUserTags and always set or cleared together with tags.
     */
    private String tagsUser = null;

    public Usertags(String pRecIdPhoto, String pUserId) {

        if (null==pRecIdPhoto) {
            throw new NullPointerException("recIdPhoto");
        }
        if (null==pUserId) {
            throw new NullPointerException("userId");
        }

        recIdPhoto=pRecIdPhoto;
        userId=pUserId;
    }

    /**
     * Resets the entry to no like and no tags.
     */
    private void init() {
        rating = 0;
        tags = null;
        tagsUser = null;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int pRating) {
        this.rating = pRating;
    }

    public boolean isLiked() {
        return rating > 0;
    }

    public boolean toggleLike() {
        // Any positive rating, such as 3, toggles to 0; zero or a negative rating toggles to 1.
        rating = (this.isLiked()) ? 0 : 1;
        return this.isLiked();
    }

    public boolean hasTags() {
        return (null != tags) && (null != tagsUser);
    }


    public String getTags() {
        return tags;
    }

    /**
     * Empty pieces are dropped, so "a  b " gives [a, b]; null tags give an empty list.
     */
    public List<String> getTagsAsList() {
        List<String> result=new ArrayList<String>();

        if (null!=tags) {
            String[] s = tags.split(" ");
            for (String t : s) {
                String ttrim = t.trim();
                if (ttrim.length()>0) {
                    result.add(ttrim);
                }
            }
        }

        return result;
    }

    public void setTags(String pTags) {
        // A blank string clears both fields; null goes to the else branch and also leaves both
        // fields null, because createUserTags returns null for null.
        if (null != pTags && pTags.trim().length() < 1) {
            clearTags();
        } else {
            tags = pTags;
            tagsUser = createUserTags(tags);
        }
    }

    private void clearTags() {
        tags = null;
        tagsUser = null;
    }

    public String getRecIdPhoto() {
        return recIdPhoto;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * An entry with no like and no tags is deleted from the database, not stored.
     */
    private boolean mustBeSavedInDb() {
        return isLiked() || hasTags();
    }

    protected boolean loadFromDatabase(ODatabaseSession pDatabase) {
        boolean result=false;
        ODocument oDocument=null;

        List<ODocument> result1 = pDatabase.query(new OSQLSynchQuery("select from index:idxUtUserPhoto where key = [?, ?]"), userId, recIdPhoto);
        if (result1.size() > 0) {
            // The index entry links to the document in its rid field, and the values are read from
            // that document.
            oDocument =(ODocument)result1.get(0).field("rid");
            rating = oDocument.field(Field.USERTAGS_RATING.getName());
            tags = oDocument.field(Field.USERTAGS_TAGS.getName());
            tagsUser = oDocument.field(Field.USERTAGS_TAGSUSER.getName());
            result=true;
        } else {
            // No stored entry: reset so that values from an earlier load are not kept.
            init();
        }

        return result;
    }

    protected int updateToDatabase(ODatabaseSession pDatabase, boolean pTriggerUpdateLikeCounter) {

        boolean exists=true;
        boolean isNew=false;
        ODocument oDocument=null;

        List<ODocument> result = pDatabase.query(new OSQLSynchQuery("select from index:idxUtUserPhoto where key = [?, ?]"), userId, recIdPhoto);
        if (result.size() > 0) {
            oDocument = (ODocument)result.get(0).field("rid");
        }
        if (null == oDocument) {
            exists=false;
            isNew=true;
        }

        if (!exists) {
            oDocument = new ODocument(CLASSNAME_USERTAGS);
            oDocument.field(Field.USERTAGS_LPHOTO.getName(), recIdPhoto);
            oDocument.field(Field.USERTAGS_USERID.getName(), userId);
        }

        if (mustBeSavedInDb()) {
            oDocument.field(Field.USERTAGS_RATING.getName(), rating);
            oDocument.field(Field.USERTAGS_LIKE.getName(), rating>0);
            if (hasTags()) {
                if (isNew) {
                    // save new document with empty tags first
                    oDocument.field(Field.USERTAGS_TAGS.getName(), "");
                    oDocument.field(Field.USERTAGS_TAGSUSER.getName(), "");
                    // A new document is first saved with empty tag fields, and then saved again
                    // below with the real tags.
                    oDocument.save();
                }
                oDocument.field(Field.USERTAGS_TAGS.getName(), tags);
                oDocument.field(Field.USERTAGS_TAGSUSER.getName(), tagsUser);
            } else {
                oDocument.field(Field.USERTAGS_TAGS.getName(), (String) null);
                oDocument.field(Field.USERTAGS_TAGSUSER.getName(), (String) null);
            }
            oDocument.save();
        } else {
            // Only a stored document is deleted; a new entry with nothing to keep is never saved.
            if (exists) {
                oDocument.delete();
            }
        }

        if (pTriggerUpdateLikeCounter) {
            return updateLikes(pDatabase, recIdPhoto);
        } else {
            return 0;
        }
    }


    /**
     * recalculate like counter
     * @param pDatabase
     * @param recIdPhoto
     * @return updated likes
     */
    public static int updateLikes(ODatabaseSession pDatabase, String recIdPhoto) {
        int result = 0;
        try {
            OSQLSynchQuery countLikes = new OSQLSynchQuery("select count(*) from Usertags where lPhoto = ? and rating > 0");
            // The count query returns one row whose count field holds the number of this photo's
            // Usertags documents with a positive rating.
            ODocument countLikesResult = (ODocument) pDatabase.query(countLikes, recIdPhoto).get(0);
            result = Integer.parseInt(countLikesResult.field("count").toString());
            // Writes the count into the photo record addressed by its record id; on any failure
            // the error is logged and the count reached so far, or 0, is returned.
            ODocument likesDocument = new ODocument(Photo.CLASSNAME_PHOTO, new ORecordId(recIdPhoto));
            likesDocument.field(Field.PHOTO_LIKES.getName(), result);
            likesDocument.save();
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("Usertags.updateLikes",e);
            }
        }
        return result;
    }

    private String createUserTags(String pTags) {
        // Example: userId "u1" and tags "a b" give "u1#a u1#b"; a double space keeps an empty
        // piece and yields a bare "u1#".
        if (null == pTags) return null;

        StringBuffer userTagsBuf = new StringBuffer();
        boolean first = true;
        for (String tag : pTags.split(" ")) {
            if (!first) {
                userTagsBuf.append(" ");
            } else {
                first = false;
            }
            userTagsBuf.append(userId).append("#").append(tag);
        }

        return userTagsBuf.toString();
    }


    /**
     * return File within directory for import-files
     * @param pUserid
     * @param pCreNewIfNec
     * @return
     */
    public static File getUtImportFile(String pUserid, boolean pCreNewIfNec) {
        return getUtFile(IMPORT_DIRIECTORY,pUserid, pCreNewIfNec);
    }

    public static File getUtBackupFile(String pUserid, boolean pCreNewIfNec) {
        return getUtFile(BACKUP_DIRIECTORY,pUserid, pCreNewIfNec);
    }


    private static File getUtFile(String pDir,String pUserid, boolean pCreNewIfNec) {
        // Resolves to <user directory>/<pDir>/<pUserid>.tags; the directory is created only when
        // pCreNewIfNec is set, and the file itself never is.
        File utDir=new File(UserManager.getInstance().getUserDirectory().getAbsolutePath()+File.separator+ pDir);
        if (pCreNewIfNec) {
            utDir.mkdirs();
        }
        return new File(utDir.getAbsolutePath() + File.separator + pUserid + ".tags");
    }



    /**
     * Stores the like state under likedByCurrentUser and the trimmed tag list under myTags.
     */
    public void toJSON(JSONObject pJSON) {
        pJSON.put("likedByCurrentUser",this.isLiked());
        pJSON.put("myTags",this.getTagsAsList());
    }
}

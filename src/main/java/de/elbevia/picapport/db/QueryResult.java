/*
 * Turns a query's hit set, a BitSet whose set bits are record positions in the photo cluster, into
 * an ordered photo list and serves photos, ratings, marks, selections and map markers from that
 * list by list index. setBits supplies the hits, and setSortByString and setResultLimit choose
 * ordering and size. loadPhotos must run before any index-based access, because it sets clusterId
 * and fills resultPhotoList. Sorted loads go through a priority queue built from each photo
 * document's sort field, while random and single-hit loads keep bit order. While loading, photo
 * coordinates are also gathered into geoRect, which the marker writer later uses to decide whether
 * to write every marker.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.geo.GeoRect;
import de.elbevia.picapport.userservices.MarkedPhotos;

import java.io.IOException;
import java.io.Writer;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.ResourceBundle;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

public class QueryResult {

    /**
     * Used only for the message written when the map marker limit is reached.
     */
    private static final transient ResourceBundle res =
        ResourceBundle.getBundle("de.elbevia.picapport.Res");

    /**
     * Creation date ascending is the same choice that setSortByString falls back to for an unknown
     * sort definition.
     */
    private String sortField =
        //for default sort
        Field.PHOTO_CREATION_DATE.getName();

    /**
     * A null comparator together with a null sortField marks random order, as tested by
     * isRandomSorted.
     */
    private Comparator sortComparator = SORT_ASCENDING;

    /**
     * Zero means no limit. setResultLimit ignores values that are not positive, so it cannot clear
     * a limit once one is set.
     */
    private int resultLimit = 0;

    private BitSet bitSet = null; //result

    private QueryResultPhotoList resultPhotoList =
        new QueryResultPhotoList(); // sorted results

    /**
     * Set in loadPhotos and combined with a record position from the list to build each ORecordId,
     * so it stays 0 until loadPhotos has run.
     */
    private int clusterId; // for building lightweight OID's

    private boolean isAutoUpdateSlideshow = false;

    private GeoRect geoRect = new GeoRect();

    /**
     * For randomsmart, photos are first sorted by creation date ascending and then passed to
     * smartShuffle.
     */
    private boolean isRandomSmart = false;


    /*
    *  Photo Access, can be used any time
    */
    public final ODocument getPhotoDocument(
        ODatabaseSession db, int resultPhotoListIndex) {
        // Relies on clusterId, which loadPhotos sets.
        return db.load(new ORecordId(clusterId, getRecId(resultPhotoListIndex)));
    }

    public final int getRecId(int resultPhotoListIndex) {
        return resultPhotoList.getRecId(resultPhotoListIndex);
    }


    public final int getIndexFromRecId(int recIdToSearch) {
        return resultPhotoList.getIndexFromRecId(recIdToSearch);
    }

    public final Photo getPhoto(ODatabaseSession db, int resultPhotoListIndex) {
        return new Photo(
            getPhotoDocument(db, resultPhotoListIndex));
    }

    /**
     * takes over the old slideshow result with a shift (auto update slideshow only)
     */
    public final void updateForSlideshowWithShift(QueryResult oldValue, int shift) {
        // Does nothing unless the current sort is sort:newestwithupdate.
        if (isAutoUpdateSlideshow) {
            this.resultPhotoList.updateForSlideshowWithShift(oldValue.resultPhotoList, shift);
        }
    }

    /**
     * low level access - in case of several expensive QueryResult operations
     */
    public final BitSet getBits() {
        return bitSet;
    }

    public final void setBits(BitSet bits) {
        this.bitSet = bits;
    }

    public final int getBitSetSize() {
        // BitSet.size() counts allocated bits, not set bits; the number of hits comes from
        // getNumPhotosFound.
        return (bitSet != null) ? bitSet.size() : 0;
    }


    public final int getNumPhotosFound() {
        return resultPhotoList.getNumPhotosFound();
    }

    public final boolean isRandomSorted() {
        // True only after sort:random, the one branch that nulls both fields.
        return sortComparator == null || sortField == null;
    }

    public final boolean isAutoUpdateSlideshow() {
        return isAutoUpdateSlideshow;
    }


    /**
     * check if result is limited
     */
    public final boolean hasResultLimit() {
        return (resultLimit > 0);
    }

    public final void setResultLimit(int limit) {
        if (limit > 0) {
            this.resultLimit = limit;
        }
    }

    private static Comparator<SortRec> SORT_ASCENDING =
        new Comparator<SortRec>() {
            @Override
            public int compare(SortRec o1, SortRec o2) {
                try {
                    // A null sort value makes compareTo throw, as it does for String or Date, so
                    // the record whose sort value is null is ordered first.
                    return o1.sort.compareTo(o2.sort);
                } catch (NullPointerException e) {
                    return (o1.sort == null) ? -1 : 1;
                }
            }
        };

    private static Comparator<SortRec> SORT_DESCENDING =
        new Comparator<SortRec>() {
            @Override
            public int compare(SortRec o1, SortRec o2) {
                try {
                    // Arguments are swapped for descending order; here the catch puts records with
                    // a null sort value last.
                    return o2.sort.compareTo(o1.sort);
                } catch (NullPointerException e) {
                    return (o2.sort == null) ? -1 : 1;
                }
            }
        };

    public final void setSortByString(String sortDef) {

        //default
        isAutoUpdateSlideshow = false;
        isRandomSmart = false;

        if ("sort:datetimeascending".equals(sortDef)) {
            sortComparator = SORT_ASCENDING;
            sortField = Field.PHOTO_CREATION_DATE.getName();
        } else if ("sort:datetimedescending".equals(sortDef)) {
            sortComparator = SORT_DESCENDING;
            sortField = Field.PHOTO_CREATION_DATE.getName();
        } else if ("sort:nameascending".equals(sortDef)) {
            sortComparator = SORT_ASCENDING;
            sortField = Field.PHOTO_FILE_NAME.getName();
        } else if ("sort:namedescending".equals(sortDef)) {
            sortComparator = SORT_DESCENDING;
            sortField = Field.PHOTO_FILE_NAME.getName();
        } else if ("sort:titleascending".equals(sortDef)) {
            sortComparator = SORT_ASCENDING;
            sortField = Field.PHOTO_TITLE.getName();
        } else if ("sort:titledescending".equals(sortDef)) {
            sortComparator = SORT_DESCENDING;
            sortField = Field.PHOTO_TITLE.getName();
        } else if ("sort:random".equals(sortDef)) {
            sortComparator = null;
            sortField = null;
        } else if ("sort:importdatetimeascending".equals(sortDef)) {
            sortComparator = SORT_ASCENDING;
            sortField = Field.PHOTO_IMPORTED_DATE.getName();
        } else if ("sort:importdatetimedescending".equals(sortDef)) {
            sortComparator = SORT_DESCENDING;
            sortField = Field.PHOTO_IMPORTED_DATE.getName();
        } else if ("sort:newestwithupdate".equals(sortDef)) {
            sortComparator = SORT_DESCENDING;
            sortField = Field.PHOTO_IMPORTED_DATE.getName();
            isAutoUpdateSlideshow = true;
        } else {
            sortComparator = SORT_ASCENDING;
            sortField = Field.PHOTO_CREATION_DATE.getName();
            //sort:randomsmart
            isRandomSmart = "sort:randomsmart".equals(sortDef);
        }
    }

    /**
     * create QueryResultList
     * (with sorting,limit)
     */
    public final void loadPhotos(ODatabaseSession db, MarkedPhotos userInvisibleMarkedPhotos, String userName) {

        // Taken before the null check, so clusterId is set even when there are no hits.
        clusterId = db.getClusterIdByName(DbSchema.DEFAULT_CLUSTER_PHOTOS);

        // With no BitSet, the list and geoRect are left exactly as they were.
        if (bitSet != null) {

            resultPhotoList.init(
                bitSet.cardinality(), userInvisibleMarkedPhotos);

            PriorityQueue<SortRec> prioQueue = null;
            // Sorting is needed only for more than one hit in a non-random order. A single hit
            // skips the queue but still adds its location, and random sorting with several hits
            // adds nothing to geoRect.
            if (resultPhotoList.getNumPhotosFound() > 1 && !isRandomSorted()) {
                prioQueue = new PriorityQueue<>(resultPhotoList.getNumPhotosFound(),
                    sortComparator);
            } else if (resultPhotoList.getNumPhotosFound() == 1) {
                //put location of single photo to GeoRect
                int recId = bitSet.nextSetBit(0);
                ODocument p = db.load(new ORecordId(clusterId, recId));
                if (null != p) {
                    geoRect.addFoto((Double) p.field(Field.PHOTO_LATITUDE.getName()),
                        (Double) p.field(Field.PHOTO_LONGITUDE.getName()));
                }
            }

            //copy bits to recIds
            int recId = -1;
            for (int i = 0; i < resultPhotoList.getNumPhotosFound(); i++) {
                // Walks the set bits upward; bits {3,7,9} give recId -1→3→7→9. The loop count
                // equals the cardinality, so nextSetBit does not run out.
                recId = bitSet.nextSetBit(recId + 1);

                if (prioQueue != null) {
                    ODocument p = db.load(new ORecordId(clusterId, recId));
                    if (null != p) {
                        // The SortRec constructor casts the field value to Comparable, so a field
                        // holding a non-Comparable value throws ClassCastException here.
                        prioQueue.add(new SortRec(
                            recId,
                            resultPhotoList.createRating(db, p, recId, userName),
                            p.field(sortField)));
                        //put location to GeoRect
                        geoRect.addFoto(
                            (Double) p.field(Field.PHOTO_LATITUDE.getName()),
                            (Double) p.field(Field.PHOTO_LONGITUDE.getName()));
                    } else {
                        // no photo for recId
                        prioQueue.add(new SortRec(
                            recId, 0, null));
                    }
                } else {
                    // Unsorted loads keep ascending record order, which shuffle may reorder later.
                    resultPhotoList.setRecId(i, recId);
                }
            }

            if (prioQueue != null) {
                for (int i = 0; i < resultPhotoList.getNumPhotosFound(); i++) {
                    // remove() returns the queue head, so index 0 receives the first record in
                    // comparator order, for example the oldest photo under datetimeascending.
                    resultPhotoList.setRecId(i, prioQueue.remove(), isRandomSmart);
                }
            }

            // shuffle internal array
            if (isRandomSorted()) {
                // Only sort:random reaches shuffle; randomsmart has already been sorted by
                // creation date.
                resultPhotoList.shuffle();
            } else if (isRandomSmart) {
                resultPhotoList.smartShuffle();
            }

            // A limit supplied by the caller takes precedence over the configured buffer size.
            if (isAutoUpdateSlideshow() && !hasResultLimit()) {
                //only use buffer, if user hasn't provided something special
                setResultLimit(PicApportProperties.getInstance().getAutoUpdatePhotoBuffer());
            }

            if (hasResultLimit()) {
                resultPhotoList.limitResult(resultLimit);
            }

            // When there are fewer hits than the limit, fillResult is asked to reach resultLimit.
            // If the configured buffer is not positive, resultLimit stays 0 and this is skipped.
            if (isAutoUpdateSlideshow() && getNumPhotosFound() > 0) {
                if (getNumPhotosFound() < resultLimit) {
                    resultPhotoList.fillResult(resultLimit);
                }
            }
        }
    }

    public final String getRatingString(int index, String userName) {
        return resultPhotoList.getRatingString(this, index, userName);
    }

    public final void updateRating(int index, String userName) {
        resultPhotoList.updateRating(this, index, userName);
    }


    /**
     * @param array     receives the file path names of the selected photos
     * @param selection ('1' for selected file, '0' for not)
     * @param selectAll (selection is ignored if set)
     */
    public final void addToFileArray(List<String> array,
                                     String selection,
                                     boolean selectAll) {

        PicApportDBService dbService = PicApportDBService.getInstance();

        long msStart = System.currentTimeMillis();

        ODatabaseSession db = null;
        try {
            db = dbService.getPooledDbInstance();
            try {
                // Stops at the shorter of the list and the selection string. With selectAll the
                // selection length is ignored, but selection is still read, so it must not be
                // null. Example: selection "101" over five photos collects indices 0 and 2.
                for (int i = 0;
                     i < resultPhotoList.length()
                         && (i < selection.length() || selectAll); i++) {
                    if (selectAll || selection.charAt(i) == '1') {
                        array.add(getPhoto(db, i).getFilePathName());
                    }
                }

                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpDebugMessage(
                        "QueryResult.addToFileArray collected " +
                            array.size() + " in " +
                            (System.currentTimeMillis() - msStart) + " millis.");
                }
            } catch (Exception ex) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(ex);
                } else {
                    GenLog.dumpExceptionError(
                        "QueryResult.addToFileArray", ex);
                }
            }
        } finally {
            if (db != null) {
                // The pooled session is released even when loading fails.
                db.close();
            }
        }
    }

    /**
     * prepare all infos, about the selected files for further processing
     *
     * @param metaData          a collection for all relevant meta data
     * @param selection         the current selection ('1' for selected file, '0' for not)
     * @param collectPhotoData  collect the photo data
     * @param collectUserTags   collect the user tags
     * @param patternForUserTag
     */
    public void addToSelectedMetadata(SelectedMetadata metaData,
                                      String selection,
                                      boolean collectPhotoData,
                                      boolean collectUserTags,
                                      String patternForUserTag) {
        PicApportDBService.getInstance();

        long msStart = System.currentTimeMillis();

        // here we use DB-Wrapper to get the photo data based on recId's
        try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper()) {
            try {

                for (int i = 0; i < resultPhotoList.length()
                    && i < selection.length(); i++) {
                    if (selection.charAt(i) == '1') {
                        ODocument pd = dbWrapper.getPhotoDocument(getRecId(i));
                        Photo photo = null;
                        Usertags usertags = null;
                        // Parts that were not requested stay null and are passed to metaData.add
                        // as null.
                        if (collectPhotoData) {
                            photo = dbWrapper.getPhoto(pd);
                        }
                        if (collectUserTags) {
                            usertags = dbWrapper.getUserTagsForPhoto(pd, patternForUserTag);
                        }
                        metaData.add(photo, usertags);
                    }
                }

                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpDebugMessage(
                        "QueryResult.addToSelectedMetadata collected " +
                            metaData.getPhotoCount() + " in " +
                            (System.currentTimeMillis() - msStart) + " millis.");
                }
            } catch (Exception ex) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(ex);
                } else {
                    GenLog.dumpExceptionError("QueryResult.addToSelectedMetadata", ex);
                }
            }
        }
    }

    public final GeoRect getGeoRect() {
        return geoRect;
    }

    public final void writeMarkerToStream(Writer w, boolean collectPosition)
        throws IOException {
        int maxMarkers =
            PicApportProperties.getInstance().getGeoMaxMarkers();
        int nMarker = 0;
        String msg = null;
        GeoRect positionIfAllMarkers = (collectPosition) ? new GeoRect() : null;

        w.append("\"marker\":[");
        // Every marker is written when the hit count is within the maximum, or when the
        // coordinates gathered into geoRect during loading number no more than the maximum, since
        // only photos with coordinates produce markers.
        if (getNumPhotosFound() <= maxMarkers ||
            (geoRect.isInitialized() &&
                geoRect.getPhotoCount() <= maxMarkers
            )) {
            // write all
            nMarker = writeMarkers(w, maxMarkers, positionIfAllMarkers);
        } else {
            // Over the limit, writing stops after maxMarkers markers, and a message naming the
            // limit is added.
            nMarker = writeMarkersOptimized(
                w, maxMarkers, positionIfAllMarkers);
            msg = StringUtil.getFormattedString(res,
                "MapMsgMaxMarkersReached",
                maxMarkers + "");
        }
        w.append("],");

        // msg info
        if (msg != null) {
            // Output has the form
            // "marker":[[0,5,48.12345,11.5],...],"msg":"...","maprect":{...},"count":n without
            // enclosing braces, so the caller supplies them.
            w.append("\"msg\":\""+msg+"\",");
        }

        // maprect
        if (positionIfAllMarkers != null) {
            // The rectangle covers only markers actually written, not the whole result.
            String jsonRect = positionIfAllMarkers.toJSON().toString();
            w.append("\"maprect\":" + jsonRect + ",");
        }

        // count nMarkers
        w.append("\"count\":" + nMarker);
    }

    private final int writeMarkersOptimized(
        Writer w, int maxMarkers, GeoRect positionIfAllMarkers)
        throws IOException {

        PicApportDBService dbService =
            PicApportDBService.getInstance();

        int nMarker = 0;
        ODatabaseSession db = null;
        try {
            db = dbService.getPooledDbInstance();
            for (int i = 0; i < resultPhotoList.getNumPhotosFound(); i++) {
                ODocument p = getPhotoDocument(db, i);
                int nMarkerWritten = writeMarker(
                    w, i, p, nMarker > 0, positionIfAllMarkers);
                nMarker += nMarkerWritten;

                // Checked after each photo, so at most maxMarkers markers are written.
                if (nMarker >= maxMarkers) {
                    break;
                }
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return nMarker;
    }

    private final int writeMarkers(
        Writer w, int maxMarkers, GeoRect positionIfAllMarkers)
        throws IOException {

        PicApportDBService dbService =
            PicApportDBService.getInstance();
        int nMarker = 0;
        ODatabaseSession db = null;
        try {
            db = dbService.getPooledDbInstance();
            for (int i = 0; i < resultPhotoList.getNumPhotosFound(); i++) {
                ODocument p = getPhotoDocument(db, i);
                int nMarkerWritten = writeMarker(
                    w, i, p, nMarker > 0, positionIfAllMarkers);
                nMarker += nMarkerWritten;

            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return nMarker;
    }

    /**
     * processes one marker to <code>Writer</code>
     *
     * @param w
     * @param i
     * @param pd
     * @param withPrefix
     * @param positionIfAllMarkers
     * @return 0 or 1 whether marker was written.
     * @throws IOException
     */
    private final int writeMarker(Writer w, int i, ODocument pd,
                                  boolean withPrefix,
                                  GeoRect positionIfAllMarkers)
        throws IOException {
        int r = 0;
        // A record that fails to load counts as zero markers.
        if (pd == null) {
            return r;
        }
        // show photos with GPS Data only
        Double p_latitude =
            (Double) pd.field(Field.PHOTO_LATITUDE.getName());
        Double p_longitude =
            (Double) pd.field(Field.PHOTO_LONGITUDE.getName());

        if (p_latitude != null && p_longitude != null) {
            Integer p_rating =
                (Integer) pd.field(Field.PHOTO_RATING.getName());
            if (withPrefix) {
                w.append(",");
            }
            // output
            write(w, i, (p_rating != null) ? p_rating : 0,
                p_latitude, p_longitude);
            r = 1;
            // evaluate GeoRect for all marker
            if (positionIfAllMarkers != null) {
                positionIfAllMarkers.addFoto(p_latitude, p_longitude);
            }
        }
        return r;
    }

    /**
     * write marker to stream
     *
     * @param w
     * @param id
     * @param rating
     * @param latitude
     * @param longitude
     * @throws IOException
     */
    private final void write(Writer w,
                             int id,
                             int rating,
                             double latitude,
                             double longitude)
        throws IOException {
        // work with 5 decimal places -> +-1m
        w.append('[')
            .append(Integer.toString(id))
            .append(',')
            .append(Integer.toString(Math.abs(rating % 6)))
            .append(',')
            .append(normalize(latitude))
            .append(',')
            .append(normalize(longitude))
            .append(']');
    }

    /**
     * cuts the string representation of a double value after 5 decimal places
     *
     * @param v
     * @return
     */
    private final String normalize(double v) {
        String s = Double.toString(v);
        // work with 5 decimal places -> +-1m
        int scale = s.indexOf('.') + 6;
        if (s.length() > scale) {
            s = s.substring(0, scale);
        }
        return s;
    }


    public int markPhotoByIndex(int index, boolean flag,
                                String selection) {
        // A selection string takes precedence, and index is then ignored.
        if (selection != null) {
            return resultPhotoList.markPhotoBySelection(selection, flag);
        } else {
            return resultPhotoList.markPhotoByIndex(index, flag);
        }

    }

    /**
     * access by index (not recId)
     *
     * @param index
     * @return
     */
    public boolean isPhotoMarked(int index) {
        return resultPhotoList.isPhotoMarked(index);
    }

    public void merge(final QueryResult qR, SubQueryEachResult subQueryResult) {
        // Merging is skipped for a null or empty other result.
        if (null != qR && qR.getNumPhotosFound() > 0) {
            //call merge in sub list
            this.resultPhotoList.merge(qR.resultPhotoList, subQueryResult);
        }
    }

    //=================================//
    //                                //
    // inner class  SortRec           //
    //                                //
    //================================//
    public final class SortRec {
        /**
         * Record position within the photo cluster, later handed to resultPhotoList.setRecId.
         */
        int recId;
        /**
         * Rating from createRating, or 0 when the document is missing; handed to setRecId together
         * with the randomsmart flag.
         */
        int rating;
        /**
         * Value of the current sort field, which may be null; the comparators order null values
         * explicitly.
         */
        Comparable sort;

        public SortRec(int recId, int rating, Object sort) {
            this.recId = recId;
            this.rating = rating;
            this.sort = (Comparable) sort;
        }
    }
}

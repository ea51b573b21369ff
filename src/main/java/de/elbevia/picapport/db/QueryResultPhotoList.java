package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.userservices.MarkedPhotos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import net.brarara.util.GenLog;

/**
 * List of photorecId with the corresponding rating generated from query result
 * (needed for client sorting and slideshow)
 */
public final class QueryResultPhotoList {

    /**
     * One generator is shared by all lists, for both plain and smart shuffle.
     */
    private static final Random rnd = new Random(); // Zufallsgenerator für Shuffle

    // unterstützende Variablen
    private int[] photoList     = new int[0];
    private int   maxRatingsCreated = 0;
    /**
     * Runs parallel to photoList: rating[i] belongs to photoList[i]. 0 means not computed yet. A
     * computed rating is never 0, because its low four bits hold likes+1.
     */
    private int[] rating        = new int[0];
    private MarkedPhotos markedPhotos = null;

    // temporäre Variable für Shuffle-Funktion > Transfer der Sort-Criteria für ein komplexeres (smartes) Shuffeln.
    private List<ShuffleRec> shuffleRecs = null;


    protected QueryResultPhotoList() {

    }

    /**
     * Array anlegen
     *
     * @param size
     * @param markedPhotos
     */
    protected void init(int size, MarkedPhotos markedPhotos) {
        this.photoList      = new int[size];
        this.rating         = new int[size];
        this.maxRatingsCreated = 0;
        this.markedPhotos   = markedPhotos;
        this.shuffleRecs    = null;
    }


    /**
     * Array mit recordIds füllen. Wird Smart Shuffle verwendet, werden zusätzlich Tag (aus dem Sortierdatum),
     * recordId und Rating in einem Puffer abgelegt, der später von smartShuffle() ausgewertet wird.
     *
     * @param index Array-Index
     * @param rec SortRec-Instanz
     * @param collectShuffle Flag für Smart Shuffle
     */
    protected void setRecId(int index, QueryResult.SortRec rec, boolean collectShuffle) {
        photoList[index] = rec.recId;
        rating[index]    = rec.rating;
        if (collectShuffle) {
            try {
                // Whole days since 1970 in UTC (86400000 ms per day). If sort is not a Date, the
                // exception is logged and the entry is skipped. The buffer then ends up shorter
                // than photoList, and smartShuffle refuses to run.
                int days = (int)(((Date) rec.sort).getTime() / 86400000L);
                if (null == shuffleRecs) {
                    // Sized for one entry per photo, since smartShuffle needs exactly that many.
                    shuffleRecs = new ArrayList<ShuffleRec>(photoList.length);
                }
                shuffleRecs.add(new ShuffleRec(days, rec.recId,rec.rating));
            } catch (Exception e) {
                GenLog.dumpException(e);
            }
        }
    }

    /**
     * Setzt PhotoId das arrayindex
     *
     * @param index array index
     * @param recId recordId des Fotos
     */
    protected void setRecId(int index, int recId) {
        photoList[index] = recId;
    }

    /**
     * Liefert RecordId des Fotos
     *
     * @param index array index
     */
    protected int getRecId(int index) {
        return photoList[index];
    }

    /**
     * Liefert arrayIndex für einen übergebenen photoRecordId. Ist die photoRecId nicht in der aktuellen Liste enthalten,
     * wird -1 als Result geliefert.
     *
     * @param photoRecId recordId des Fotos nach dem gesucht werden soll
     *
     * @return Array-Index oder -1 wenn nicht in der aktuellen Liste enthalten.
     */
    protected int getIndexFromRecId(int photoRecId) {
        // Linear scan that returns the first match, so with duplicate ids the lowest index wins.
        int result = -1;
        for (int i = 0; i < photoList.length; i++) {
            if (photoList[i] == photoRecId) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Grösse des aktuellen Arrays liefern
     */
    protected int length() {
        return this.photoList.length;
    }


    /**
     * @return Grösse des Result Arrays = Anzahl Fotos
     */
    public int getNumPhotosFound() {
        return this.photoList.length;
    }

    /**
     * Shuffle dies Arrays
     */
    protected void shuffle() {
        // Überall an 2.Stelle das rating mitgeshuffelt damit die Ratings noch
        // passen
        for (int i = photoList.length; i > 1; i--) {
            // Fisher-Yates: swap slot i-1 with a random slot in 0..i-1, moving from the end
            // towards index 1. Every order is equally likely.
            int rg = rnd.nextInt(i); // Zufälliges Element von den ersten i
            int tmp = photoList[i - 1]; // Tauschen des Elementes
            photoList[i - 1] = photoList[rg];
            photoList[rg] = tmp;

            // The same swap is applied to the ratings so each rating stays with its photo.
            tmp = rating[i - 1]; // Tauschen des Ratings auch
            rating[i - 1] = rating[rg];
            rating[rg] = tmp;
        }

        // The order has changed, so this counter starts again from 0.
        this.maxRatingsCreated = 0;
    }




    /**
     * Smart Shuffle: wählt zufällig eine Startposition, geht innerhalb der Gruppengrösse zu früheren Fotos desselben
     * Tages zurück und übernimmt dann bis zu Gruppengrösse Fotos am Stück.
     */
    protected void smartShuffle() {

        // Every photo must have a buffered entry; otherwise the list keeps its current order. A
        // list of one or zero photos has nothing to shuffle.
        if (null == shuffleRecs || shuffleRecs.size() <= 1 || shuffleRecs.size() != this.photoList.length) {
            GenLog.dumpErrorMessage("Called smart shuffle with uninitialized day array.");
        } else {
            // Group size: the most consecutive photos taken from one random starting point.
            int nl = PicApportProperties.getInstance().getClientSortRandomSmartGrpSize();
            int i  = 0;
            while (i < photoList.length && shuffleRecs.size() > 0) {
                // The remaining entries keep their sorted order, so photos of the same day stay
                // adjacent.
                int from = rnd.nextInt(shuffleRecs.size());
                // Startindex zurücksetzen, solange der Vorgänger vom gleichen Tag ist
                for (int n = 1; n < nl && from > 0; n++) {
                    // Steps back at most nl-1 places, and only while the previous entry has the
                    // same day. Example with nl=3: start 5, entries 3..5 on one day, so it starts
                    // at 3.
                    if (shuffleRecs.get(from - 1).days == shuffleRecs.get(from).days) {
                        from--;
                    }
                }
                // Hole Foto
                for (int n = 0; n < nl && shuffleRecs.size() > from; n++) {
                    ShuffleRec s = this.shuffleRecs.get(from);
                    photoList[i] = s.recid;
                    rating[i]    = s.rating;
                    i++;
                    // Removing shifts the next entry into position from, so the next get(from)
                    // reads the following photo.
                    shuffleRecs.remove(from);
                }
            }

            // The order has changed, so this counter starts again from 0.
            this.maxRatingsCreated = 0;

        }

        // Am ende die Tagesliste zurücksetzen, die wird nur temporär gebraucht
        shuffleRecs = null;
    }

    /**
     * Ergebnisliste verkürzen: alle Einträge über die maximale Anzahl hinaus werden entfernt.
     *
     * @param maxPageSize Anzahl der Anzuzeigenden Fotos
     */
    protected void limitResult(int maxPageSize) {
        // A page size of 0 or less means no limit. Both arrays are cut to the same length.
        if (maxPageSize > 0 && photoList.length > maxPageSize) {
            this.photoList = Arrays.copyOf(photoList, maxPageSize);
            this.rating = Arrays.copyOf(rating, maxPageSize);
        }
    }


    /**
     * Ergebnisliste wieder auf neue Grösse zurechtstutzen.
     *
     * Wiederholt selektierte Slides, wenn die Liste kürzer war als gewünscht.
     * Nicht benötigte Slides werde abgeschnitten.
     *
     * @param newSize Soll-Anzahl der Slides
     */
    protected void fillResult(int newSize) {
        // Repeats the old list cyclically. Example: [a,b,c] with newSize 7 gives a b c a b c a. A
        // larger size needs a non-empty list, because % 0 throws ArithmeticException.
        int newPhotoList    []  = new int[newSize];
        int newRating       [] = new int[newSize];

        // Nun iterieren und das jeweils rating und der photoRecordId
        // aus dem oldArray in das neue übertragen
        for (int i = 0; i < newPhotoList.length; i++) {
            newPhotoList[i] = photoList[i % photoList.length];
            newRating   [i] = rating   [i % rating   .length];
        }
        // Die neuen Arrays dem Objekt übergeben
        this.photoList = newPhotoList;
        this.rating    = newRating   ;
    }


    /**
     * Ergebnisliste aus der Quellliste übernehmen und dabei um shift Positionen verschieben.
     *
     * @param qrSource ursprüngliche Liste
     * @param shift Anzahl Positionen, um die verschoben wird
     */
    protected void updateForSlideshowWithShift(QueryResultPhotoList qrSource, int shift) {

        // Both lists must be non-empty, because the source length is the modulus below.
        if (getNumPhotosFound() > 0 && qrSource.getNumPhotosFound() > 0) {

            this.maxRatingsCreated = 0;

            final int shiftCorrected = shift % qrSource.photoList.length;
            
        
            for (int i = 0; i < photoList.length; i++) {
                // Target i takes source i-shift, wrapping around. Example: length 5, shift 2, i=0
                // gives rpos 3. The shift is reduced modulo the source length, so the index stays
                // non-negative. The lists may differ in length.
                final int rpos = (qrSource.photoList.length + i - shiftCorrected) % qrSource.photoList.length;
                photoList[i] = qrSource.photoList[rpos];
                rating[i]    = qrSource.rating   [rpos];
            }
        }
    }


    /**
     * Erstelle Rating für bestimmtes Foto.
     *
     * @param db Datenbank-Session
     * @param photoDoc Photo-Document im der DB
     * @param requestedPhotoId recordId des Fotos (für die Prüfung auf Markierung)
     * @param userId User-Id für die Prüfung auf User-Like (oder null)
     *
     * @return Rating value
     */
    protected final int createRating(ODatabaseSession db, ODocument photoDoc, int requestedPhotoId, String userId) {

        int result = 0;
        if (photoDoc != null) {
            // Unboxing needs a stored rating. The likes field is parsed from its text form, so it
            // must hold an integer.
            int colData   = (Integer)photoDoc.field(Field.PHOTO_RATING.getName());
            boolean hasGeo = (photoDoc.field(Field.PHOTO_LATITUDE.getName())!=null && photoDoc.field(Field.PHOTO_LONGITUDE.getName())!=null);
            boolean userLike = false;
            int numLikes = Integer.parseInt(photoDoc.field(Field.PHOTO_LIKES.getName()).toString());
            boolean isMarked = false;
            // An empty mark set skips the lookup.
            if (markedPhotos!=null && markedPhotos.size() > 0) {
                isMarked = markedPhotos.contains(requestedPhotoId);
            }
            
            if (null!=userId) {
                String documentId  = photoDoc.getIdentity().toString();
                // One index hit on the key (user, photo record id, true) means this user liked the
                // photo.
                OSQLSynchQuery<ODocument> q = new OSQLSynchQuery<ODocument>( "select from index:idxUtLike where key = [?, ?, ?]" );
                List<ODocument> res = db.query( q, userId, documentId, true);
                userLike = res.size()>0;
            }
            
            result   = createRating(userLike, colData ,numLikes, hasGeo, isMarked);
        }
             
        return result;
    }
    
    
    /**
     * Erzeuge ein rating für ein Bild aus den Metainformationen
     *
     * @param userLike       Foto wurde mit like markiert
     * @param colIndex       Wert, dessen unterste 3 Bit in das Rating übernommen werden
     * @param numLikes       wieviele User dieses Foto geliked haben
     * @param hasGeo         hat das Foto einen Geo Tag für die Karte
     * @param isMarked       wurde das Foto markiert
     * @return               daraus erzeugtes rating
     */
    protected final int createRating(boolean userLike, int colIndex, int numLikes, boolean hasGeo, boolean isMarked) {
        // Bit layout: bits 0-3 likes+1 (1..11), 0x10 user like, 0x20 marked, 0x800 geo, bits 12-14
        // the low 3 bits of colIndex. Example: userLike, colIndex 2, 3 likes gives 0x2014.
        int  result  = 0;
        
        // Likes auf 0..10 begrenzen
        if (numLikes > 10) {
            // Clamping keeps likes+1 within four bits.
            numLikes = 10;
        }
        if (numLikes < 0) {
            numLikes = 0;
        }
        
        // User-Like?
        if (userLike) {
            result |= 0x10;
        }
        
        // Has coordinates?
        if (hasGeo) {
            result |= 0x800;
        }
        
        // Foto markiert?
        if (isMarked) {
            result |= 0x20;
        }       
        
        result = result | 
                (0xF & (numLikes+1))            | //    Likes 0..10, dargestellt jeweils um 1 +
                (0x7 & colIndex)<<12;             //  ->Collection idx 1..7
        
        return result;
    }

    /**
     * Ratings für den angegebenen Bereich der Liste berechnen.
     *
     * @param qr Ergebnis des Query
     * @param firstQuery erster Index
     * @param maxQuery Index hinter dem letzten zu berechnenden Eintrag
     * @param userId User-Id des Users
     */
    private void initRatings(QueryResult qr, int firstQuery, int maxQuery, String userId) {
        // The pooled session is closed in finally, even when loading a document throws.
        PicApportDBService db = PicApportDBService.getInstance();
        ODatabaseSession su = null;

        try {
            su =  db.getPooledDbInstance();

            for (int j = firstQuery; j < maxQuery; j++) {
                ODocument photoDoc = qr.getPhotoDocument(su, j);
                // Besorge dir ein Rating für das selektierte Foto
                rating[j] = createRating(su, photoDoc, photoList[j], userId);
            }
        }finally {
            if (su != null) {
                su.close();
            }
        }
    }


    /**
     * Liefert die Ratings der ersten maxQuery Fotos als Zeichenkette mit 3 Zeichen je Foto. Noch nicht berechnete
     * Ratings werden dabei ermittelt.
     *
     * @param qr Ergebnis des Query
     * @param maxQuery Anzahl der zurückzugebenen Werte
     * @param userId User-Id des Users
     *
     * @return Zeichenkette mit den Ratings
     */
     protected String getRatingString(QueryResult qr, int maxQuery, String userId) {
         int maxRecored = Math.min(maxQuery, getNumPhotosFound());
         // Three characters per photo.
         StringBuffer charBuffer = new StringBuffer(maxRecored*3);

         for (int j=0; j < maxRecored; j++) {  
             // The first uncomputed rating fills ratings from j to the end in one session, so
             // later positions are usually already set.
             if (rating[j] == 0) {
                 initRatings(qr, j, maxRecored, userId);             
             }
             // Each character carries 6 bits offset by 48 ('0'): first bits 12-17, second bits
             // 6-11 (geo shows as 32). The third holds like and mark flags plus the like count
             // 0..10. Example: 0x2014 becomes "20C".
             int rpos = ((rating[j] & 0x3F000)   >>12)+48;
             charBuffer.append((char)rpos);
             rpos = ((rating[j] & 0xFC0) >>6)+48;
             charBuffer.append((char)rpos);
             int likes = (rating[j] & 0xF) - 1;
             rpos = ((rating[j] & 0x30) | likes)+48;
             charBuffer.append((char)rpos);
         }
         return charBuffer.toString();
     }

    /**
     * Routine für Test: setzt recordId und Rating an einer Position.
     *
     * @param i          Array-Index
     * @param rec        Record Id
     * @param userLike   Somebody has liked that slide
     * @param collection index (==0 -> no collection) of the Collection/Livelist from which the photo is part
     * @param likes      Number of users that have created a like for the photo  
     * @param hasGeo     Has the Photo geo coordinates
     * @param isMarked   Photo is marked
     */
    public void setForTestData(int i,
            int rec, boolean userLike,
            int collection, int likes, boolean hasGeo, boolean isMarked) {
        photoList[i] = rec;
        rating[i] = createRating(userLike, collection, likes, hasGeo, isMarked);
    }
    
    
    
    /**
     * Rating eines Fotos neu berechnen
     *
     * @param qr Ergebnis des Query
     * @param index position in the list
     * @param userId User-Id des Users
     */
    protected void updateRating(QueryResult qr, int index, String userId) {
        initRatings(qr, index, index + 1, userId);
    }



    /**
     * Index -1 clears all marks. The result is whatever MarkedPhotos returns, or 0 without a mark
     * set.
     */
    public int markPhotoByIndex(int index, boolean doRemove) {
        int result = 0;
        if (markedPhotos!=null) {
            if(index==-1) {
                // Markierungen löschen
                result = markedPhotos.clear();
            }
            else {
                if(doRemove) {
                    result = markedPhotos.remove(photoList[index]);
                }
                else {
                    result = markedPhotos.add(photoList[index]);
                }
            }
        }
        return result;
    }


    public int markPhotoBySelection(String idSelection, boolean doRemove) {
        int result = 0;
        if (markedPhotos!=null) {
            // A '1' at position i marks photo i. Positions beyond either length are ignored. Only
            // the result of the last call is returned.
            for (int i = 0; i < photoList.length && i < idSelection.length(); i++) {
                if(idSelection.charAt(i)=='1') {
                    result = markPhotoByIndex(i, doRemove);
                }
            }
        }
        return result;
    }
    
    
    public boolean isPhotoMarked(int photoIndex) {
        boolean isMarked = false;
        if (markedPhotos!=null) {
            isMarked = markedPhotos.contains(photoList[photoIndex]);
        }
        return isMarked;
    }


    /**
     * Merge two QueryResultPhotoListe together
     *
     * @param newPart
     * @param segre
     */
    public void merge(QueryResultPhotoList newPart, SubQueryEachResult segre) {

        // Keep the old ids, since init replaces the arrays. All ratings start at 0 again.
        int ol[] = photoList; // old List

        // Jetzt Einsortieren.
        init(calculateNewSizeForMerge(ol.length, newPart.getNumPhotosFound(), segre), markedPhotos);

        doMerge(ol, newPart.photoList, segre);
    }


    private int calculateNewSizeForMerge(int numRecoOld, int numRecoNew, SubQueryEachResult segre) {

        int result;

        // 0 puts one new photo first and 99999 puts one last. Any other value k inserts one new
        // photo after every k old ones. Example: 10 old, k=3 gives 13. A complete merge holds at
        // least old plus new.
        if (segre.getIntArg() == 0 || segre.getIntArg()==99999) {
            result = numRecoOld + 1;
        }
        else {
            // das neue in einem bestimmtem Intervall
            result = numRecoOld + (numRecoOld / segre.getIntArg());
        }
        if (segre.addComleteResultSet()) {
            result = Math.max(result, numRecoOld + numRecoNew); // Alte und neue Liste in den
                                                                // neuen integrieren
        }
        return result;
    }


    /**
     * Cases 0 and 99999 without a complete set use nl[0], so the new part must not be empty.
     */
    private void doMerge(int ol[], int nl[], SubQueryEachResult segre) {

        switch (segre.getIntArg()) {

            case 0 : {
                if (segre.addComleteResultSet()) {
                    // Neue Liste zuerst anhängen
                    System.arraycopy(nl,0,this.photoList,0,nl.length);
                    // Dann die alte Liste anhängen
                    System.arraycopy(ol,0,this.photoList,nl.length,ol.length);
                }
                else {
                    // Das erste der neuen Liste als Startelement
                    this.photoList[0] = nl[0];
                    // Dann die alte Liste anhängen
                    System.arraycopy(ol,0,this.photoList,1,ol.length);
                }
                break;
            }

            case 99999 : {
                // Erst die alte Liste übernehmen, dann die neue anhängen
                System.arraycopy(ol,0,this.photoList,0,ol.length);
                if (segre.addComleteResultSet()) {
                    // Dann die neue Liste anhängen
                    System.arraycopy(nl,0,this.photoList,ol.length,nl.length);
                }
                else {
                    // Das erste der neuen Liste als Endelement
                    this.photoList[ol.length] = nl[0];
                }
                break;
            }
            default :
                // Neue Einträge im Intervall zwischen die alten einfügen
                int jj = 0, nn = 0;
                for (int i = 0; i < this.photoList.length; i++) {
                    if (jj < ol.length) {
                        if (i > 0 && jj % segre.getIntArg() == 0) {
                            this.photoList[i] = nl[nn % nl.length];
                            nn++;
                            i++;
                        }
                        // Dann das nächste der alten Liste
                        if (i < this.photoList.length) {
                            this.photoList[i] = ol[jj];
                            jj++;
                        }
                    }
                    else {
                        this.photoList[i] = nl[nn % nl.length];
                        nn++;
                    }
                }
        }
    }

    /** Eintrag der Shuffled-Reihenfolge. */
    private static final class ShuffleRec {
        /**
         * Only equality of days is used, to keep same-day photos together.
         */
        private final int days;  // Anzahl Tage seit 1970 (für Datum-Math.)
        private final int recid; // Recordid des Fotos
        private final int rating;


        private ShuffleRec(int days, int recid, int rating) {
            this.days  = days;
            this.recid = recid;
            this.rating = rating;
        }

    } // ShuffleRec


}

/*
 * Keeps one GeoJSON FeatureCollection of map markers in memory, mirrored to
 * picapportmap/picapportmap.geojson under the home directory, with one JPEG thumbnail per marker
 * in picapportmap/mapthumbs. init must run first, because it sets the paths and loads or creates
 * the collection. updateMapMarker adds, edits or removes Point features and saves after each
 * change, while writeMapToStream and updateStatus report the result. Loading, saving, streaming
 * and marker updates all lock MAPUPDATE_SEM, and a process-wide instance is set and read through
 * the static accessors.
 */
package de.elbevia.picapport.plugins.geojson;

import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.db.Photo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import net.brarara.util.FileUtil;
import net.brarara.util.GenLog;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MapManager {
    public static String DIRECTORY_MAPS="maps";
    /**
     * Stays null until setGlobalInstance is called.
     */
    private static MapManager instance;
    private final Object MAPUPDATE_SEM=new Object();
    private File mapDirectory;
    private File mapFile;
    private File mapThumbsDir;
    /**
     * Null after a failed load, which makes saveMapFile refuse and hasMarkerMap return false.
     */
    private JSONObject mapAsJson=null;
    /**
     * Cached feature count, refreshed on load and after each marker update; hasMarkerMap depends
     * on it.
     */
    private int markercount=0;
    private long lastMarkerUpdate=0;


    public static MapManager getInstance() {
        return instance;
    }

    public static void setGlobalInstance(MapManager gm) {
        instance = gm;
    }


    //============================== Methods ===========================================
    public void init(File picapportHomeDir) {
        mapDirectory=picapportHomeDir;
        mapThumbsDir=new File(picapportHomeDir.getAbsolutePath()+File.separator+"picapportmap"+File.separator+"mapthumbs");
        mapFile=new File(picapportHomeDir.getAbsolutePath()+File.separator+"picapportmap"+File.separator+"picapportmap.geojson");
        loadMapFile();
    }

    private void loadMapFile() {
        synchronized (MAPUPDATE_SEM) {
            // A file lacking a "features" array throws here and is handled like any other
            // unreadable file.
            if (mapFile.exists()) {
                try {
                    mapAsJson = PicApportUtil.readJsonFromFile(mapFile);
                    markercount=mapAsJson.getJSONArray("features").length();
                } catch (Exception ex) {
                    GenLog.dumpException(ex);
                    mapAsJson = null;
                    lastMarkerUpdate=0;
                }
            }
            else {
                // A new empty collection lives only in memory until the first save.
                mapAsJson=new JSONObject().put("type","FeatureCollection").put("features",new JSONArray());
                markercount=0;
            }
            // Runs after both branches, so every load stamps the time.
            lastMarkerUpdate=System.currentTimeMillis();
            GenLog.dumpInfoMessage("MapManager.loadMapFile: "+mapFile+" with "+markercount+" markers.");
        }
    }

    private void saveMapFile() throws IOException {
        // Callers such as updateMapMarker already hold this lock; Java monitors are reentrant, so
        // taking it again does not block.
        synchronized (MAPUPDATE_SEM) {
            if (null == mapAsJson) {
                throw new IOException("geoJSON-Map File has not been loaded successfully so it could not be saved.");
            } else {
                PicApportUtil.writeJsonToFile(mapAsJson, mapFile);
                lastMarkerUpdate=System.currentTimeMillis();
            }
        }
    }

    public void writeMapToStream(OutputStream outputStream) throws IOException {
        synchronized (MAPUPDATE_SEM) {
            if (hasMarkerMap()) {
                // Streams the saved file from disk rather than the in-memory JSON; nothing is
                // written when there are no markers.
                outputStream.write(Files.readAllBytes(mapFile.toPath()));            }
        }
    }

    public boolean hasMarkerMap() {
        return null!=mapAsJson && markercount>0;
    }

    public File getThumbFileForTMID(String tmid) {
        if (null!=tmid) {
            // An id containing "..", "\\" or "/" is rejected, which keeps the thumb path inside
            // mapThumbsDir; a null or rejected id gives null.
            if (!tmid.contains("..") && !tmid.contains("\\") && !tmid.contains("/")) {
                return new File(mapThumbsDir.getAbsolutePath()+File.separator+tmid+".jpg");
            }
        }
        return null;
    }

    public void updateStatus(JSONObject jsonStatus) {
        // Overwrites these two keys if the status object already has them.
        jsonStatus.put("hasMarkerMap",hasMarkerMap());
        jsonStatus.put("lastMarkerUpdate",lastMarkerUpdate);
    }

    /**
     * Builds a Point with longitude first, then latitude, as GeoJSON orders them. Both are parsed
     * from their string form, so numbers and numeric strings both work; a missing key throws
     * JSONException and non-numeric text throws NumberFormatException.
     */
    private JSONObject createMarkerFeature(String tmid, JSONObject newMarkerData) {
        //build geometry
        JSONObject geometry=new JSONObject().put("type","Point").put("coordinates",new JSONArray()
                .put(Double.parseDouble(newMarkerData.get("longitude").toString()))
                .put(Double.parseDouble(newMarkerData.get("latitude").toString())));
        //build properties
        JSONObject properties=new JSONObject();
        properties.put("picapport-id",tmid);
        // Optional keys are copied under the same name; absent ones are left out of the
        // properties.
        mapMarkerData(newMarkerData,"title",properties,"title");
        mapMarkerData(newMarkerData,"description",properties,"description");
        mapMarkerData(newMarkerData,"url",properties,"url");
        mapMarkerData(newMarkerData,"marker-color",properties,"marker-color");
        mapMarkerData(newMarkerData,"picapport-query",properties,"picapport-query");
        //build complete feature
        return new JSONObject().put("type","Feature").put("properties",properties).put("geometry",geometry);
    }

    private void mapMarkerData(JSONObject newMarkerData, String newKey, JSONObject properties,String propertyKey) {
        if(newMarkerData.has(newKey)) {
            properties.put(propertyKey,newMarkerData.get(newKey));
        }
    }

    /**
     * A null photo means edit or remove the feature whose "picapport-id" matches; a non-null photo
     * adds a new marker whose thumbnail comes from that photo. An unknown id changes nothing but
     * still refreshes the count and status.
     */
    public void updateMapMarker(Photo markerImageDummy, JSONObject newMarkerData, JSONObject jsonStatus) throws Exception {
        synchronized (MAPUPDATE_SEM) {
            if (null==markerImageDummy) {
                //update an existing entry or remove an existing entry
                JSONArray features=mapAsJson.getJSONArray("features");
                String tmid=newMarkerData.getString("picapport-id");
                for (int i = 0; i < features.length(); i++) {
                    JSONObject feature = features.getJSONObject(i);
                    JSONObject properties = feature.getJSONObject("properties");
                    if (tmid.equals(properties.getString("picapport-id"))) {
                        // The mere presence of "remove-marker" triggers removal, whatever its
                        // value.
                        if (newMarkerData.has("remove-marker")) {
                            //remove feature
                            features.remove(i);
                            saveMapFile();
                            getThumbFileForTMID(tmid).delete();
                        }
                        else {
                            //update existing feature
                            updateFeatureProperty("title", properties, newMarkerData);
                            updateFeatureProperty("description", properties, newMarkerData);
                            updateFeatureProperty("url", properties, newMarkerData);
                            updateFeatureProperty("marker-color", properties, newMarkerData);
                            updateFeatureProperty("picapport-query", properties, newMarkerData);
                            saveMapFile();
                        }
                        break; //for loop
                    }
                }
            }
            else {
                // A fresh unique ID, Base64-encoded for URLs, becomes both the feature's
                // "picapport-id" and the thumbnail file name.
                String tmid=PicApportUtil.encodeBase64ForUrl(PicApportUtil.createUniqeID());
                //add new Marker
                mapAsJson.getJSONArray("features").put(createMarkerFeature(tmid,newMarkerData));
                saveMapFile();
                //----------- store thumb --------------------
                mapThumbsDir.mkdirs();
                // The photo's thumbnail bytes are stored as <tmid>.jpg, after the JSON is already
                // saved.
                FileUtil.writeBytesToFile(markerImageDummy.getThumb(),getThumbFileForTMID(tmid));
            }
            // Recomputed in both paths, so hasMarkerMap reflects adds and removals.
            markercount=mapAsJson.getJSONArray("features").length();
            updateStatus(jsonStatus);
        }
    }

    private void updateFeatureProperty(String propertyTag,JSONObject properties, JSONObject newMarkerData) {
        // The old value is always dropped first; the key comes back only when the new data has it.
        properties.remove(propertyTag);
        if(newMarkerData.has(propertyTag)) {
            properties.put(propertyTag, newMarkerData.get(propertyTag));
        }
    }


}

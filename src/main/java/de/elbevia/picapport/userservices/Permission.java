package de.elbevia.picapport.userservices;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the pap-internal Permissions.
 *
 */
public enum Permission {

    /** Permission to create, update or delete a user. */
    PAP_ADMIN_USER("pap:admin:user"),
    /** Permission to create, update or delete a user-group. */
    PAP_ADMIN_GROUP("pap:admin:group"),
    /** Permission to change own password. */
    PAP_ADMIN_CHANGEOWNPASSWORD("pap:admin:changeownpassword"),
    /** Permission to assign an IP-Address to own account. */
    PAP_ADMIN_ASSIGNIPADRESS("pap:admin:assignipadress"),
    /** Permission to manage shared photos. */
    PAP_ADMIN_SHARES("pap:admin:shares"),
    /** Permission to set user options by entering commands in the search field. */
    PAP_ADMIN_USEROPTIONS("pap:admin:useroptions"),
    /** Permission to set configuration parameters of addons. */
    PAP_ADMIN_ADDON_CONFIGURATION("pap:admin:addon:config"),

    /** Permission to upload files. */
    PAP_ACCESS_UPLOADS("pap:access:uploads"),
    /** Uploaded photos from a user are always visible to that user independent from filter settings. */
    PAP_ACCESS_UPLOADSOWNVISIBLE("pap:access:ownuploadsvisible"),
    /** Permission to download (original size) files. */
    PAP_ACCESS_DOWNLOADS("pap:access:downloads"),
    /** Keep original metadata of jpg files in downloads. */
    PAP_ACCESS_DOWNLOADS_WITHMETADATA("pap:access:downloadswithmetadata"),
    /** Permission to view photo-metadata. */
    PAP_ACCESS_METADATA("pap:access:metadata"),
    /** Permission share photos. */
    PAP_ACCESS_SHARE("pap:access:share"),

    /** Permission for full-text searches. */
    PAP_FEATURE_SEARCH("pap:feature:search"),
    /** Permission to set search options. */
    PAP_FEATURE_OPTIONS("pap:feature:options"),
    /** Permission to view dynamic collections. */
    PAP_FEATURE_DYNCOL("pap:feature:dyncol:view"),
    /** Permission to view global dynamic collections. */
    PAP_FEATURE_DYNCOL_GLOB("pap:feature:dyncol:glob"),
    /** Create, update or delete of global dynamic collections. */
    PAP_FEATURE_DYNCOL_EDIT_GLOB("pap:feature:dyncol:edit:glob"),
    /** Create, update or delete of dynamic collections for own user-groups. */
    PAP_FEATURE_DYNCOL_EDIT_GROUP("pap:feature:dyncol:edit:group"),
    /** Create, update or delete of dynamic collections for own user-account. */
    PAP_FEATURE_DYNCOL_EDIT_USER("pap:feature:dyncol:edit:user"),
    /** Permission to create local collections. */
    PAP_FEATURE_OFFCOL("pap:feature:offcol"),
    /** Permission to start directory-browser. */
    PAP_FEATURE_DIRBROWSER("pap:feature:dirbrowser"),
    /**
     * If set, user gets notified on landing page when new photos are available.
     */
    PAP_FEATURE_MSG_NEWFOTOS("pap:feature:msg:newfotos"),
    /**
     * If set, the query and number of found photos will be displayed in the thumbnail-view.
     */
    PAP_FEATURE_MSG_QUERY_RESULT("pap:feature:msg:queryresult"),
    /**
     * Permission to use the integrated map module.
     */
    PAP_FEATURE_MAP("pap:feature:map"),
    /**
     * Permission to edit markers on map.
     */
    PAP_FEATURE_MAPEDIT("pap:feature:mapedit"),
    /** Permission to select a design. */
    PAP_FEATURE_DESIGN_SELECT("pap:feature:designs:select"),
    /** Permission to set the default design. */
    PAP_FEATURE_DESIGN_CHANGEDEFAULT("pap:feature:designs:changedefault"),
    /** Permission to select (checkbox) photos in the thumbnail view. */
    PAP_FEATURE_THUMBS_CANSELECT("pap:feature:thumbs:canselect"),
    /**
     * Permission to like a photo.
     */
    PAP_EDITMETA_MYTAGS_LIKE("pap:editmeta:mytags:like"),

    /**
     * Permission to manage usertags.
     */
    PAP_EDITMETA_MYTAGS_TAGS("pap:editmeta:mytags:tags"),

    /**
     * Permission to set geolocation.
     */
    PAP_EDITMETA_GEO_LOCATION("pap:editmeta:geo:location"),

    /**
     * Permission to edit photo metadata.
     */
    PAP_EDITMETA_PHOTO("pap:editmeta:photo"),

    /**
     * Permission to share ones own screen.
     */
    PAP_FEATURE_SHARESCREEN_SEND("pap:feature:sharescreen:send"),

    /**
     * Permission to access remote screen.
     */
    PAP_FEATURE_SHARESCREEN_RECEIVE("pap:feature:sharescreen:receive"),

    /**
     * Permission to access remote screen automatically during slideshow. (e.g. for picture frame).
     */
    PAP_FEATURE_SHARESCREEN_AUTORECEIVE("pap:feature:sharescreen:autorecieve"),

    /**
     * Permission for server administration via Web-GUI.
     */
    PAP_ADMIN_SERVER("pap:admin:server"),
   
    /**
     * Permission to remove photos.
     */
    PAP_ACCESS_REMOVEPHOTOS("pap:access:removephotos"),

    /**
     * Permission to use the Timeline.
     */
    PAP_FEATURE_TIMELINE("pap:feature:timeline"),
    
    /**
     * Permission to use the keyword tree.
     */
    PAP_FEATURE_KEYWORDTREE("pap:feature:keywordtree");
    
    /**
     * The bundle is loaded after the enum constants exist. This order matters because Res builds
     * its table from Permission.getId() of those constants. Moving this field above the constants
     * would let Res see them before they are set.
     */
    private static final transient ResourceBundle res =
            ResourceBundle.getBundle("de.elbevia.picapport.userservices.Res");

    /**
     * This is built lazily on the first call to getAllPermissionsAsJSON and reused afterwards. Its
     * texts therefore stay in the locale that was current at that first call.
     */
    private static JSONArray ALL_PERMISSIONS_AS_JSON = null;

    /**
     * The string identifier of the permission, such as "pap:admin:user". It is also the key of the
     * permission's text in Res.
     */
    private final String id;

    private Permission(String id) {
        this.id = id;
    }

    /**
     * Returns the id instead of the constant name, so string concatenation and logging give the
     * "pap:..." form.
     */
    @Override
    public String toString() {
        return id;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Every id needs an entry in Res. A missing one makes ResourceBundle.getString throw
     * MissingResourceException.
     */
    public String getText() {
        return res.getString(this.id);
    }

    /**
     * The result has the shape {"id": "...", "text": "..."}, for example
     * {"id":"pap:feature:map","text":"Permission to use the integrated map module."}.
     */
    public JSONObject getAsJSON() throws JSONException {
        return new JSONObject().put("id", getId()).put("text", getText());
    }

    /**
     * Builds four groups, each as {"permgrpid", "permgrptext", "permissions": [...]}. A permission
     * that is not put in one of them never appears in this list.
     * PAP_FEATURE_SHARESCREEN_AUTORECEIVE, for example, is in the feature group, so new constants
     * must be added here by hand.
     */
    public static JSONArray getAllPermissionsAsJSON() throws JSONException {
        if (ALL_PERMISSIONS_AS_JSON == null) {
            JSONArray all = new JSONArray();

            // Group "fotoaccess". Its display text comes from the Res key "PermGrpFotoAccess".
            all.put(new JSONObject().put("permgrpid", "fotoaccess").put("permgrptext", res.getString("PermGrpFotoAccess"))
                .put("permissions", new JSONArray().put(PAP_ACCESS_DOWNLOADS.getAsJSON())
                    .put(PAP_ACCESS_DOWNLOADS_WITHMETADATA.getAsJSON())
                    .put(PAP_ACCESS_UPLOADS.getAsJSON())
                    .put(PAP_ACCESS_UPLOADSOWNVISIBLE.getAsJSON())
                    .put(PAP_ACCESS_METADATA.getAsJSON()).put(PAP_ACCESS_SHARE.getAsJSON())
                    .put(PAP_ACCESS_REMOVEPHOTOS.getAsJSON())));
            // Group "feature". The order of the puts is the order in which clients receive the
            // permissions.
            all.put(new JSONObject().put("permgrpid", "feature").put("permgrptext", res.getString("PermGrpFeature"))
                .put("permissions", new JSONArray().put(PAP_FEATURE_SEARCH.getAsJSON()).put(PAP_FEATURE_OPTIONS.getAsJSON())
                	.put(PAP_FEATURE_TIMELINE.getAsJSON())
                	.put(PAP_FEATURE_DYNCOL.getAsJSON()).put(PAP_FEATURE_DYNCOL_GLOB.getAsJSON())
                    .put(PAP_FEATURE_DYNCOL_EDIT_GLOB.getAsJSON()).put(PAP_FEATURE_DYNCOL_EDIT_GROUP.getAsJSON())
                    .put(PAP_FEATURE_DYNCOL_EDIT_USER.getAsJSON()).put(PAP_FEATURE_OFFCOL.getAsJSON())
                    .put(PAP_FEATURE_KEYWORDTREE.getAsJSON())
                    .put(PAP_FEATURE_DIRBROWSER.getAsJSON()).put(PAP_FEATURE_MSG_NEWFOTOS.getAsJSON())
                    .put(PAP_FEATURE_MSG_QUERY_RESULT.getAsJSON()).put(PAP_FEATURE_MAP.getAsJSON())
                    .put(PAP_FEATURE_MAPEDIT.getAsJSON())
                    .put(PAP_FEATURE_DESIGN_SELECT.getAsJSON()).put(PAP_FEATURE_DESIGN_CHANGEDEFAULT.getAsJSON())
                    .put(PAP_FEATURE_THUMBS_CANSELECT.getAsJSON()).put(PAP_FEATURE_SHARESCREEN_SEND.getAsJSON())
                    .put(PAP_FEATURE_SHARESCREEN_RECEIVE.getAsJSON()).put(PAP_FEATURE_SHARESCREEN_AUTORECEIVE.getAsJSON())));
            // Group "admin". PAP_ADMIN_SERVER comes first even though it is declared late in the
            // enum.
            all.put(new JSONObject().put("permgrpid", "admin").put("permgrptext", res.getString("PermGrpAdmin"))
                .put("permissions",
                    new JSONArray().put(PAP_ADMIN_SERVER.getAsJSON())
                    .put(PAP_ADMIN_USER.getAsJSON())
                        .put(PAP_ADMIN_GROUP.getAsJSON()).put(PAP_ADMIN_CHANGEOWNPASSWORD.getAsJSON())
                        .put(PAP_ADMIN_ASSIGNIPADRESS.getAsJSON()).put(PAP_ADMIN_SHARES.getAsJSON())
                        .put(PAP_ADMIN_USEROPTIONS.getAsJSON()).put(PAP_ADMIN_ADDON_CONFIGURATION.getAsJSON())));
            // Group "editmeta".
            all.put(new JSONObject().put("permgrpid", "editmeta").put("permgrptext", res.getString("PermGrpEditMeta"))
                .put("permissions", new JSONArray().put(PAP_EDITMETA_MYTAGS_LIKE.getAsJSON())
                    .put(PAP_EDITMETA_MYTAGS_TAGS.getAsJSON()).put(PAP_EDITMETA_GEO_LOCATION.getAsJSON())
                    .put(PAP_EDITMETA_PHOTO.getAsJSON())));
            // The field is assigned only after all four groups are complete, so a JSONException
            // thrown while building leaves the cache null and the next call retries.
            ALL_PERMISSIONS_AS_JSON = all;
        }
        return ALL_PERMISSIONS_AS_JSON;
    }

    /**
     * The defaults are the permission ids listed under the Res key "family". Changing that array
     * changes what this method returns.
     */
    public static List<String> getDefaultPermissions() {
        return Arrays.asList(res.getStringArray("family"));
    }

}

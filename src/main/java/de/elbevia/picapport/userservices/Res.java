/*
 * Supplies the default English texts and seed data that the user services read through
 * ResourceBundle. Permission-group labels and one description per permission id are keyed by the
 * strings Permission.getId returns, and Permission.getText and getAllPermissionsAsJSON look them
 * up there. Array entries define the three default groups, the "$shared" group, the default users
 * as rows of group, user id, name and description, and each group's permission list keyed by the
 * group name. The "family" list is also what Permission.getDefaultPermissions returns. Because the
 * keys come from Permission constants, this array is only built once that enum has been
 * initialized.
 */
package de.elbevia.picapport.userservices;

import de.elbevia.base.CcResourceBundle;

/**
 * Default texts and documentation
 * 
 *
 */
public final class Res extends CcResourceBundle {

	// @formatter:off
    static final Object[][] contents = {
    		
     	// permission group texts
		{"PermGrpFotoAccess","Photo access"},
		{"PermGrpAdmin","Administration"},
		{"PermGrpFeature","Program features"},
		{"PermGrpEditMeta","Edit metadata"},
    	
    	// pap:admin:user
    	{Permission.PAP_ADMIN_USER.getId(), "Permission to create, update or delete a user."},
    	{Permission.PAP_ADMIN_USER.getId()+":local", "Permission to add a user to own user-group(s)."},
    	
    	// pap:admin:group
    	{Permission.PAP_ADMIN_GROUP.getId(), "Permission to create, update or delete a user-group."},
    	
    	// pap:admin:changeownpassword
    	{Permission.PAP_ADMIN_CHANGEOWNPASSWORD.getId(), "Permission to change own password."},
    	
    	// pap:admin:assignipadress
    	{Permission.PAP_ADMIN_ASSIGNIPADRESS.getId(), "Permission to assign an IP-Address to own account."},
    	
    	// pap:admin:shares
    	{Permission.PAP_ADMIN_SHARES.getId(), "Permission to manage shared photos (links)."},
    	
    	// pap:admin:useroptions
    	{Permission.PAP_ADMIN_USEROPTIONS.getId(), "Permission to set user options by entering commands in the search field."},
    	
    	// pap:admin:addon:config
    	{Permission.PAP_ADMIN_ADDON_CONFIGURATION.getId(), "Permission to set configuration parameters of add-ons."},
    	
    	// pap:access:uploads
    	{Permission.PAP_ACCESS_UPLOADS.getId(), "Permission to upload files."},    	
    	
    	// pap:access:ownuploadsvisible
    	{Permission.PAP_ACCESS_UPLOADSOWNVISIBLE.getId(), "Uploaded photos from a user are always visible to that user independent from filter settings."},
    	
    	// pap:access:downloads
    	{Permission.PAP_ACCESS_DOWNLOADS.getId(), "Permission to download files (photos in original size)."},    	

    	// pap:access:downloadswithmetadata
    	
    	{Permission.PAP_ACCESS_DOWNLOADS_WITHMETADATA.getId(), "Keep original metadata of .jpg files in downloads."},    	

    	// pap:access:metadata
    	{Permission.PAP_ACCESS_METADATA.getId(), "Permission to view photo metadata."},
    	
    	// pap:access:share
    	{Permission.PAP_ACCESS_SHARE.getId(), "Permission to share photos (create link)."},
    	    	
    	// pap:feature:search
    	{Permission.PAP_FEATURE_SEARCH.getId(), "Permission for full-text searches (Visibility: global search)."}, 

    	// pap:feature:options
    	{Permission.PAP_FEATURE_OPTIONS.getId(), "Permission to set search options (Visibility: search options)."},    	
    	
    	// pap:feature:dyncol:view
    	{Permission.PAP_FEATURE_DYNCOL.getId(), "Permission to view 'dynamic collections' (Visibility: 'dynamic collections')."}, 
    	
    	// pap:feature:dyncol:glob
    	{Permission.PAP_FEATURE_DYNCOL_GLOB.getId(), "Permission to view 'global dynamic collections' (if not set, only group or user related are visible)."}, 
    	
    	// pap:feature:dyncol:edit:glob
    	{Permission.PAP_FEATURE_DYNCOL_EDIT_GLOB.getId(), "Create, update or delete of global 'dynamic collections'."}, 

    	// pap:feature:dyncol:edit:group
    	{Permission.PAP_FEATURE_DYNCOL_EDIT_GROUP.getId(), "Create, update or delete of 'dynamic collections' for own user-groups."}, 

    	// pap:feature:dyncol:edit:user
    	{Permission.PAP_FEATURE_DYNCOL_EDIT_USER.getId(), "Create, update or delete of 'dynamic collections' for own user-account."}, 
    	
    	// pap:feature:offcol
    	{Permission.PAP_FEATURE_OFFCOL.getId(), "Permission to create 'local collections'."}, 
    	
    	// pap:feature:dirbrowser
    	{Permission.PAP_FEATURE_DIRBROWSER.getId(), "Permission to start directory-browser. (Visibility: directories/folder)."}, 
    	
    	// pap:feature:msg:newfotos
    	{Permission.PAP_FEATURE_MSG_NEWFOTOS.getId(), "Info about new photos. If set, user gets notified on landing page when new photos are available."},
    	
    	// pap:feature:msg:queryresult
    	{Permission.PAP_FEATURE_MSG_QUERY_RESULT.getId(), "If set, the query and number of photos found will be displayed in the thumbnail view."},
    	
    	// pap:feature:map
    	{Permission.PAP_FEATURE_MAP.getId(), "Permission to use the integrated map module."},

    	// pap:feature:designs:select
    	{Permission.PAP_FEATURE_DESIGN_SELECT.getId(), "Permission to select a design."},

    	// pap:feature:designs:changedefault
    	{Permission.PAP_FEATURE_DESIGN_CHANGEDEFAULT.getId(), "Permission to set the default design."},
    	
    	// pap:feature:thumbs:canselect
    	{Permission.PAP_FEATURE_THUMBS_CANSELECT.getId(), "Permission to select photos in the thumbnail view."},

    	// pap:editmeta:mytags:like
    	{Permission.PAP_EDITMETA_MYTAGS_LIKE.getId(), "Permission to like a photo."},

    	// pap:editmeta:mytags:tags
    	{Permission.PAP_EDITMETA_MYTAGS_TAGS.getId(), "Permission to manage usertags (MyTags)."},

    	// pap:editmeta:geo:location
    	{Permission.PAP_EDITMETA_GEO_LOCATION.getId(), "Permission to set geolocations (geotagging)."},

    	// pap:editmeta:photo
    	{Permission.PAP_EDITMETA_PHOTO.getId(), "Permission to edit photo metadata. (Title, description, date, etc.)"},

    	// pap:feature:sharescreen:send
    	{Permission.PAP_FEATURE_SHARESCREEN_SEND.getId(), "Permission to share own screen."},

    	// pap:feature:sharescreen:receive
    	{Permission.PAP_FEATURE_SHARESCREEN_RECEIVE.getId(), "Permission to access remote screen."},
		
        // pap:feature:sharescreen:autorecieve (automatic screen access during slideshow)
        {Permission.PAP_FEATURE_SHARESCREEN_AUTORECEIVE.getId(), "Permission to access remote screen automatically during slideshow. (e.g. for picture frame)."},
        
        // pap:admin:server (server administration via Web-GUI)
        {Permission.PAP_ADMIN_SERVER.getId(), "Permission for server administration via the Web GUI."},
        
        // pap:access:removephotos
        {Permission.PAP_ACCESS_REMOVEPHOTOS.getId(), "Permission to remove photos."},

        // pap:feature:mapedit
        {Permission.PAP_FEATURE_MAPEDIT.getId(), "Permission to edit markers on map."},
        
        // pap:feature:timeline
        {Permission.PAP_FEATURE_TIMELINE.getId(), "Permission to use the Timeline. (Visibility: Timeline)"},
    	
        // pap:feature:keywordtree
        {Permission.PAP_FEATURE_KEYWORDTREE.getId(), "Permission to use the keyword tree. (Visibility: keyword tree)"},
        
    	// default groups
    	{"groups", new String[][]{
            {"admins", "System administration", "Default group for system administration with extended permissions to manage users."},
            {"family", "Family", "Default group for family members with extended permissions."},
            {"guests", "Guests", "Default group for visitors with restricted permissions."}
        }},
        
    	// grp.$shared - group for shared photos (links)
    	{"grp.$shared", new String[]{
            "$shared", "Shared photos", "Default group for shared photos (links)."
        }},
    	

    	// default users: group, user id, name, description
        {"users", new String[][]{
    		{"admins", "admin", "System administrator", "IMPORTANT! On a new System do not forget to change the password."},
    		{"family",  "picapport", "PicApport", "If this user exists and is active, logon will be skipped and 'PicApport' will be used as default user."},
    		{"guests", "guest", "Guest", "Default user for guests with restricted permissions."}
    	}},
    	
    	// admins > permissions for group Admins
    	{"admins", new String[]{
    		Permission.PAP_ADMIN_USER.getId(),
    		Permission.PAP_ADMIN_GROUP.getId(),
    		Permission.PAP_ADMIN_CHANGEOWNPASSWORD.getId(),
    		Permission.PAP_ADMIN_ASSIGNIPADRESS.getId(),
    		Permission.PAP_ADMIN_SHARES.getId(),
    		Permission.PAP_ADMIN_USEROPTIONS.getId(),
    		Permission.PAP_ADMIN_ADDON_CONFIGURATION.getId(),
    		Permission.PAP_ACCESS_UPLOADS.getId(),
    		Permission.PAP_ACCESS_UPLOADSOWNVISIBLE.getId(),
    		Permission.PAP_ACCESS_DOWNLOADS.getId(),
    		Permission.PAP_ACCESS_DOWNLOADS_WITHMETADATA.getId(),
    		Permission.PAP_ACCESS_METADATA.getId(),
    		Permission.PAP_ACCESS_SHARE.getId(),
    		Permission.PAP_FEATURE_SEARCH.getId(),
    		Permission.PAP_FEATURE_OPTIONS.getId(),
    		Permission.PAP_FEATURE_TIMELINE.getId(),
    		Permission.PAP_FEATURE_DYNCOL.getId(),
    		Permission.PAP_FEATURE_DYNCOL_GLOB.getId(),
    		Permission.PAP_FEATURE_DYNCOL_EDIT_GLOB.getId(),
    		Permission.PAP_FEATURE_DYNCOL_EDIT_GROUP.getId(),
    		Permission.PAP_FEATURE_DYNCOL_EDIT_USER.getId(),
    		Permission.PAP_FEATURE_OFFCOL.getId(),
    		Permission.PAP_FEATURE_KEYWORDTREE.getId(),
    		Permission.PAP_FEATURE_DIRBROWSER.getId(),
    		Permission.PAP_FEATURE_MSG_NEWFOTOS.getId(),
    		Permission.PAP_FEATURE_MSG_QUERY_RESULT.getId(),
    		Permission.PAP_FEATURE_MAP.getId(),
    		Permission.PAP_FEATURE_MAPEDIT.getId(),
    		Permission.PAP_FEATURE_DESIGN_SELECT.getId(),
    		Permission.PAP_FEATURE_DESIGN_CHANGEDEFAULT.getId(),
    		Permission.PAP_FEATURE_THUMBS_CANSELECT.getId(),
    		Permission.PAP_FEATURE_SHARESCREEN_SEND.getId(),
    		Permission.PAP_FEATURE_SHARESCREEN_RECEIVE.getId(),
    		Permission.PAP_EDITMETA_MYTAGS_LIKE.getId(),
    		Permission.PAP_EDITMETA_MYTAGS_TAGS.getId(),
    		Permission.PAP_EDITMETA_GEO_LOCATION.getId(),
    		Permission.PAP_EDITMETA_PHOTO.getId(),
       }},
    		
    	// family > permissions for group Family
    	{"family", new String[]{
       		Permission.PAP_ADMIN_CHANGEOWNPASSWORD.getId(),
    		Permission.PAP_ADMIN_USEROPTIONS.getId(),
    		Permission.PAP_ADMIN_ADDON_CONFIGURATION.getId(),
       		Permission.PAP_ACCESS_UPLOADS.getId(),
    		Permission.PAP_ACCESS_UPLOADSOWNVISIBLE.getId(),
        	Permission.PAP_ACCESS_DOWNLOADS.getId(),
        	Permission.PAP_ACCESS_DOWNLOADS_WITHMETADATA.getId(),
        	Permission.PAP_ACCESS_METADATA.getId(),
        	Permission.PAP_FEATURE_SEARCH.getId(),
        	Permission.PAP_FEATURE_OPTIONS.getId(),
        	Permission.PAP_FEATURE_TIMELINE.getId(),
        	Permission.PAP_FEATURE_DYNCOL.getId(),
        	Permission.PAP_FEATURE_DYNCOL_GLOB.getId(),
        	Permission.PAP_FEATURE_DYNCOL_EDIT_GLOB.getId(),
        	Permission.PAP_FEATURE_DYNCOL_EDIT_GROUP.getId(),
        	Permission.PAP_FEATURE_DYNCOL_EDIT_USER.getId(),
        	Permission.PAP_FEATURE_OFFCOL.getId(),
    		Permission.PAP_FEATURE_KEYWORDTREE.getId(),
        	Permission.PAP_FEATURE_DIRBROWSER.getId(),
        	Permission.PAP_FEATURE_MSG_NEWFOTOS.getId(),
    		Permission.PAP_FEATURE_MSG_QUERY_RESULT.getId(),
        	Permission.PAP_FEATURE_MAP.getId(),
        	Permission.PAP_FEATURE_MAPEDIT.getId(),
        	Permission.PAP_FEATURE_DESIGN_SELECT.getId(),
        	Permission.PAP_FEATURE_DESIGN_CHANGEDEFAULT.getId(),
    		Permission.PAP_FEATURE_THUMBS_CANSELECT.getId(),
    		Permission.PAP_FEATURE_SHARESCREEN_SEND.getId(),
    		Permission.PAP_FEATURE_SHARESCREEN_RECEIVE.getId(),
    		Permission.PAP_EDITMETA_MYTAGS_LIKE.getId(),
    		Permission.PAP_EDITMETA_MYTAGS_TAGS.getId(),
    	}},
    	
    	// guests > permissions for group Guests
    	{"guests", new String[]{
        	Permission.PAP_FEATURE_SEARCH.getId(),
        	Permission.PAP_FEATURE_OPTIONS.getId(),
    		Permission.PAP_FEATURE_DYNCOL.getId(),
        	Permission.PAP_FEATURE_DYNCOL_GLOB.getId(),
    		Permission.PAP_FEATURE_DESIGN_SELECT.getId()
       	}},

        // grp.$shared
        {"$shared", new String[]{
            Permission.PAP_ACCESS_DOWNLOADS.getId(),
            Permission.PAP_ACCESS_DOWNLOADS_WITHMETADATA.getId(),
            Permission.PAP_ACCESS_METADATA.getId(),
            Permission.PAP_FEATURE_MSG_QUERY_RESULT.getId(),
            Permission.PAP_FEATURE_MAP.getId(),
            Permission.PAP_FEATURE_DESIGN_SELECT.getId(),
            Permission.PAP_FEATURE_THUMBS_CANSELECT.getId()
        }},

    };
    // @formatter:on

	@Override
	public Object[][] getContents() {
		// Returns the static array itself rather than a copy, so every lookup reads the same rows.
		// A key absent here makes ResourceBundle.getString throw MissingResourceException, for
		// example in Permission.getText for a permission id that has no text row.
		return contents;
	}

}

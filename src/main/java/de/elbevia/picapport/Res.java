/*
 * Supplies the English user-visible texts, key bindings and icon file names for the server's
 * desktop window, web client, e-mail import dialogs and command console, as one static key-value
 * table. getContents hands that table to the CcResourceBundle superclass, which performs the
 * lookups by key. Most values are Strings; some are MessageFormat-style patterns whose {0} and {1}
 * slots the caller fills. The table also holds Swing KeyStroke objects for accelerators and a
 * String array of month abbreviations, so callers must cast each looked-up value to the type its
 * key expects.
 */
package de.elbevia.picapport;

import de.elbevia.base.CcResourceBundle;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Stores all text constants of the PicApport-Server.
 */
@SuppressWarnings("ALL")
public final class Res extends CcResourceBundle  {

    /**
     * @return Localized Strings Object[][].
     */
    @Override
    public Object[][] getContents() {
        // Returns the shared static array itself rather than a copy, so every call yields the same
        // object and any change to a row would be seen by every later lookup through this bundle.
        return contents;
    }
    static final Object[][] contents = {
        {"GUI-Title","PicApport-Server"},
        {"Programmname","PicApport"},
        {"TrayTooltip","PicApport"},
        {"TitleSystemconsole","PicApport-Systemconsole"},
        
        {"Title",			"PicApport"},
        {"TitlePWA",		    "PicApport - Progressive Web App"},
        {"Apache1",			"This product includes software developed by the"},
        {"Apache2",			"Apache Software Foundation http://apache.org/"},
        {"About1",			"PicApport is a simple personal Photo-Server"},
        {"About2",			"Just start it on a PC where your photos are installed and watch them by just using your iPad, iPhone, Android-Device or laptop"},
        {"PhotosInDb",                  "photos in database"},
        {"ScreenSize",                  "Screen size"},
        {"public",			"This server is NOT licensed for commercial use"},        
        {"private",			"Serial number {0}: {1} "},

		
        //Menu
        {"MenuDatei","File"},
        {"MenuDatei.Mnemonic","F"},

        {"MenuHilfe","Help"},
        {"MenuHilfe.Mnemonic","H"},

        {"MenuMail","E-mail"},
        {"MenuMail.Mnemonic","E"},
        
        //Statusmessages
        {"Status.StartRobot"                ,"Starting Robot ..."},
        {"Status.StartFetchmail"            ,"Starting Fetchmail ..."},
        {"Status.StartServer"               ,"Starting Server ..."},
        {"Status.StartDatabase"             ,"Starting Database ..."},
        {"Status.Started"                   ,"Server started"},
        {"Status.CrawlerStarted"               ,"Crawler started"},
        {"Status.CrawlerStopped"              ,"Crawler stopped"},
        {"Status.DbWorkerStarted"           ,"DbWorker {0} started"},
        {"Status.DbWorkerStopped"          ,"DbWorker {0} stopped. ({1}MB)"},
        {"Status.ShutdownInProgress"        ,"Shutdown in progress..."},
        {"Status.Exporting"                 ,"Exporting to {0}..."},
        {"Status.ExportingStopped"          ,"Exporting terminated"},
        {"Status.Importing"                 ,"Importing from {0}..."},
        {"Status.ImportingStopped"          ,"Importing terminated"},
        {"Status.InitialBuildRunning"       ,"Creating database: Photos found:{0} Thumbnails created:{1}"},
        {"Status.RestartServer"             ,"Restarting server ..."},    
        
        // Actions
        {"ActionAddNewRoot",                    "Add new folder"},
        
        {"ActionExitApp",                       "Exit program"},
        {"ActionExitApp.Mnemonic",              "E"},
        {"ActionExitApp.Icon",                  "16-TuerOffen.gif"},
        {"ActionExitApp.Accelerator",           KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK)},
        {"ActionExitApp.ToolTip",               "Exit program"},
        
        {"ActionHideApp",                       "To Background"},
        {"ActionHideApp.Mnemonic",              "H"},
        {"ActionHideApp.Icon",                  "16-HideAllTabs.gif"},
        {"ActionHideApp.ToolTip",               "Minimize the program into the system tray"},

        {"ActionShowConsole",                   "Systemconsole"},
        {"ActionShowConsole.Mnemonic",          "S"},
        {"ActionShowConsole.Icon",              "16-Werkzeug.gif"},
        {"ActionShowConsole.ToolTip",           "Opens the system-console"},

        {"ActionConfigServer",                   "Server configuration"},
        {"ActionConfigServer.Mnemonic",          "c"},
        {"ActionConfigServer.Icon",              "16-Werkzeug.gif"},
        {"ActionConfigServer.ToolTip",           "Setup port and protocol"},
            
        {"ActionHelp",                          "Help overview"},
        {"ActionHelp.Mnemonic",                         "H"},
        {"ActionHelp.Icon",                             "16-Help.gif"},
        {"ActionHelp.ToolTip",                          "Shows the PicApport help page on the Internet."},
        
        {"ActionAbout",                         "About PicApport"},
        {"ActionAbout.Mnemonic",                "A"},
        {"ActionAbout.Icon",                    "picapport_icon-16.png"},
        {"ActionAbout.ToolTip",                 "Displays information about the program."},
        
        {"ActionRunCommand",                    "Run command"},
        {"ActionRunCommand.Mnemonic",		    "R"},
        {"ActionRunCommand.Icon",               "16-Haken.gif"},
        {"ActionRunCommand.Accelerator",        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0)},
        {"ActionRunCommand.ToolTip",            "<html><body><font size=\"-1\"><p><b>Run command</b><p>Runs the entered command.</font></body></html>"},
        
        {"ActionMailEdit",                     		"Edit e-mail accounts"},
        {"ActionMailEdit.Mnemonic",			"E"},
        {"ActionMailEdit.Icon",                         "16-Brief.gif"},
        {"ActionMailEdit.ToolTip",			"Edit e-mail accounts from which photos should be retrieved."},
        
        {"ActionMailViewLogs",                          "View e-mail log-files"},
        {"ActionMailViewLogs.Mnemonic",                 "V"},
        {"ActionMailViewLogs.Icon",                     "16-PencilGreen.gif"},
        {"ActionMailViewLogs.ToolTip",                  "View log-files of the e-mail module"},
        
        //Errormessages
        {"MsgErrDuplicateRootId",         "Duplicate ID for Folder"},
        {"MsgErrRootIdDoesNotExist",      "Folder-ID does not exist"},

        {"MsgDbInitRestartServerRequired","Database initialized: Please restart server"},
        
        {"MsgAlreadyRunning",
         "PicApport is already running and can not be activated.\n"+
         "Maybe PicApport is started as a background process or\n"+
         "another user has already started Picapport on this\n"+
         "machine."},
        
        {"MsgRemoveRoot",
         "Should folder {0} \n"+
         "really be removed from the PicApport-Server?\n\n"+
         "All files in the folder will remain."},

        {"MsgNewRoot",
         "Please enter a unique name for the folder to be added."},
        
        {"MsgPropsUpdated","Configuration updated."},
        {"MsgRestartServer","Please restart the server."},

        {"MsgCheckDB","Checking database..."},        
        
        {"InvalidRootFolder","Invalid Root-Folder"},
        {"NoPhotoDirConfigured","No Photo-Directory configured on the server"},
        {"EmptyFolder","Empty folder"},
        {"InvalidFolder","Invalid folder"},

        {"Photos","Photos"},
        {"FilterPlaceholder","Filter..."},
        {"LaunchViewType","Select type"},
        {"LaunchTypeSlideshow","Slideshow"},
        {"LaunchTypeThumbnails","Thumbnails"},
        {"LaunchTypeThumbs","Thumbs"},
        {"LaunchSorting","Sorting"},
        {"LaunchSortDateAscending","Date ascending"},
        {"LaunchSortDateDescending","Date descending"},
        {"LaunchSortImportDateDescending","Import date descending"},
        {"LaunchSortNewestWithUpdate", "Newest with auto update"},
        {"LaunchSortNameAscending","Name ascending"},
        {"LaunchSortNameDescending","Name descending"},
        {"LaunchSortRandom","Random"},
        {"LaunchSortRandomSmart","Smart Random"},
        {"LaunchSortTitleAscending","Title ascending"},
        {"LaunchSortTitleDescending","Title descending"},
        {"LaunchSlideShowOptions","Select slide-show options"},
        {"LaunchOn","On"},
        {"LaunchOff","Off"},
        {"LaunchDisplayTimeInSeconds","Time per photo in seconds"},
        {"LaunchStart","Start"},
        {"LaunchAutoplay","Autoplay"},
        
        {"Ok","Ok"},
        {"Cancel","Cancel"},
        {"Save","Save"},
        {"Name","Name"},
        {"Description","Description"},
        
        {"Error","Error"},
        {"Hint","Hint"},
        
        {"Remove","Remove"},
        {"SaveOffline","Download photos"},
        {"SaveMaprect","Limit to map area"},

        {"BtnHelp","Help"},
        {"BtnSearch","Search"},


        {"Query","Query"},
        {"TitleSaveQuery","Save query"},
        {"TitleRemoveQuery","Remove query?"},
        {"TitleRemoveCollection","Remove collection?"},
        {"TitleProblem","Problem"},
        {"TitleSaveOffline","Download photos"},
        {"TitleActionSuccessful","Successful"},

        {"SetIconFromMarked","Replace thumb with marked photo"},
        
        {"DeleteOnlineCollection","Delete collection"},
        {"DeleteOfflineCollection","Delete collection"},
        {"SyncOfflineCollection","Synchronize collection"},
        {"OfflineCollectionIncomplete","Collection incomplete"},
        {"Synchronize","Synchronize"},
        {"Of","of"},
        {"WaitForSync","Wait for synchronizing"},
        {"PhotosFromDate","photos updated"},
        
        {"OfflinePhotoManagement","Status local photos database"},
        {"SyncronizeAll","Synchronize all photos"},
        {"CleanDatabase","Clean local database"},
        {"DeleteDatabase","Delete local database"},
        {"SyncAllDatabaseInfo","Updates all local collections"},
        {"CleanDatabaseInfo","Removes unused fotos form the local database"},
        {"DeleteDatabaseInfo","The content of the local database will be deleted."},
        
        {"DatabaseConfiguration","Database configuration"},
        {"DbConfigName","Name"},
        {"DbConfigValue","Value"},

        {"ReloadPage","Reload page"},
        {"OpenMap","Show map"},
        {"Map","Map"},
        {"StartShareScreen","Share my screen"},
        {"StopShareScreen","Stop sharing my screen"},
        {"StartRemoteScreen","Show remote screen"},
        {"StopRemoteScreen","Stop remote screen"},
        {"WaitingForPhoto","waiting for photo..."},
        
        {"PlaceholderQueryName","Query name"},
        {"PlaceholderQueryDescription","Query description (optional)"},
        {"PlaceholderOfflineName","Name of collection"},

        {"QueryVisibleAll","Visible for all users"},
        {"QueryVisibleSelf","Only visible for me"},
        {"QueryVisibleGroup","Only visible for group"},
        
        {"MsgRemoveOfflineCollection","Do you really want to delete all photos of the local collection?"},
        {"MsgRemoveQuery","Do you really want to delete the stored query?"},
        {"MsgCannotBeUndone","This cannot be undone."},
        {"MsgHintEnterQuery","Please enter a query first in the field 'GlobalSearch'."},
        {"MsgQuerySavedSuccessful","Query saved successfully."},
        {"MsgNoQuery","Please enter a query first."},
        {"MsgNPhotosFoundForQuery","{0} photos found."},
        {"MsgQueryRunning","Query running..."},
        {"MsgOfflineDbNotAvailable","To store fotos locally, a modern browser with IndexedDB support and blobs is required. Some browsers also require an https connection. See also: "},
        {"MsgNoPhotosWithGeoEncoding","No photos with GPS data found in current query."},
        {"MsgSelectFirst","Please select the photos for the action first. (Set a checkmark in the right upper corner of the thumbnails)"},
        {"MsgDatabaseNotInitialised","Action not yet possible because the database is still initializing."},
        {"MsgThumbsLoading","Thumbnails loading..."},
        {"MsgVideoTypeNotSupported","This video format is not supported by your browser."},
        {"MsgVideoFormat","Format"},
        {"MsgVideoBrowserMsg","Browser message"},
        {"MsgShareScreenNotSupported","On this device screensharing is only supported in the slideshow"},
        {"MsgConfirmDelete","Do you really want to delete the selected photos?"},

        {"SearchOptions","Search options"},
        {"TitleFolders","Folders"},
        {"TitleTimeline","Timeline"},
        {"TitleQueries","Dynamic collection"},
        {"TextNoQueries","If you open 'Search options' you can create and save your own queries."},
        
        {"GlobalSearch","Global Search"},

        {"TitleUpload","Upload photos"},
        {"TitleUploadWithVideos","Upload photos and videos"},
        {"ShowNewFotos","Show new fotos"},
        {"ResetNewFotos","Reset display"},
        {"NewFotoOnServer","new photo"},
        {"NewFotosOnServer","new photos"},
        
        {"OnlyForMe","Only for me"},
        {"OnlyForGroup","Group: "},
        {"OnlyForUser","User: "},
        
        {"TreeLabelkeywords","Keywords"},
        {"TreeLabelpersons","Persons"},
        
        {"MapMsgMaxMarkersReached","Maximum of {0} markers reached."},

        {"GeoTagTitle","photos selected for geotagging"},
        {"GeoTagCoordinates","Coordinates"},
        {"MapPhotosWillBeTagged","photos will be tagged"},
        {"MapGeotagWithoutTagOnly","Only photos without gps data will be tagged"},
        {"MapGeotagOverwrite","All selected photos will be tagged (overwrite)"},
        {"MapGeotagStart","Start"},
            
        {"ProcessorAnalyseResult","Analyse result"},            
        {"Problems","Infos:{0} Problems:{1}"},
        {"ProcessorTerminated","Task terminated: processed={0}"},
        {"ProcessorTermInfo","info={0}"},
        {"ProcessorTermProblems","problems={0}"},
        {"ProcessorTermNotProcessed","not processed={0}"},

        {"GPSnotOverwritten","Existing GPS-coordinates ({0}) have not been overwritten"},
        
        {"UserManagement","User management"},
        {"DeleteGroup","delete group"},
        {"AddUser","add user"},
        {"SaveUserChanges","save changes"},
        {"PermissionsOfGroup", "Permissions"},
        {"MetaDataFilter","Metadata filter:"},
        {"MetaDataFilterPlaceholder","Enter a PicApport-Query to limit(filter) the photos for this group to the result of the query."},
        {"MetaDataFilterUpdate","Metadata filter edit Metdata:"},
        {"MetaDataFilterUpdatePlaceholder","Enter a PicApport query to limit the editing functions for this group to the result of the query."},
        {"MetaDataFilterDelete","Metadata filter delete files:"},
        {"MetaDataFilterDeletePlaceholder","Enter a PicApport query to limit the ability to delete photos to the result of the query."},
        {"UserList","Members"},
        {"UserListLinks","Shared Links"},
        {"UserFilterPlaceholder","Filter members"},
        {"GroupIsActive","Group is active"},
        {"Active","active"},
        {"SetCurrentURLForLinks","Set current URL for Links"},
        {"CurrentURLForLinksChanged","Set current URL for links to:"},

        
        {"TitleUploadPhotos","Title for photos"},
        {"UploadAddFile","Add"},
        {"UploadStartUpload","Start"},
        {"UploadClearUploadList","Clear"},
        {"UploadCancel","Cancel"},
        {"UploadRemove","OK"},
        {"UploadFileTooBig","File is too big ({{filesize}}MB). Maximum is {{maxFilesize}}MB."},
        {"UploadTitlePlaceholder","Optional title for the uploaded fotos"},
        {"UploadInvalidFileType","File is not a photo (.jpg)"},
        {"UploadDuplicateFile","Duplicate file (already in list)"},

        {"ErrorOccured","An Error occured"},
        {"UnexpectedError","Unexpected Error"},
        {"InvalidParameter","Invalid Parameter"},
        {"NothingFound","No Photos found for Query"},
        {"AjaxError","Network Error"},        
        {"VidSessionError","Session timed out."},
        {"VidSessionError-Msg","Try to reload the page...."},
        
        {"ServerErrorDirectoryAccess","Server error accessing dierctory."},

        {"NavPrev","prev"},
        {"NavBack","back"},
        {"NavPlay","play"},
        {"NavStop","stop"},
        {"NavHide","hide"},
        {"NavInfo","info"},
        {"NavMore","more"},
        {"NavNext","next"},
        {"NavAbout","about"},
        {"NavHome","home"},
        {"NavRefresh","refresh"},
        {"SaveOffline","Save as local<br/>collection"},
        {"SaveDynamic","Save as dynaymic<br/>collection"},

        {"MenuDownload","Download"},
        
        {"MenuShare","Share"},

        {"MenuMark","Mark"},
        {"MarkerClearAll","Unmark all"},
        {"MarkerMarkSelected","Mark selected"},
        {"MarkerUnmarkSelected","Unmark selected"},
        {"MarkerShowMarked","Show marked"},

        {"MenuTags","Tags"},
        {"TagsILike","I like the selection"},
        {"TagsDontLike","I don't like the selection anymore"},
        {"MyTags","My tags"},
        {"TagsGeoencode","Geoencode selected photos"},
        
        {"MetadataDetails","Show metadata details"},
        
        {"SbPlaceholderSelect", "Please select photos"},
        {"SbPlaceholderDifferent", "<various>"},
        {"SbQuickTagHelp", "Quicktags: Shows the most recently used tags as well as tags set with +/- for quick use."},
        {"SbLabelMyTags", "My Tags"},
        {"SbPhMyTags", "Add my tag..."},
        {"SbLabelKeywords", "Keywords"},
        {"SbPhKeywords", "Add a keyword..."},
        {"SbLabelPersons", "Persons"},
        {"SbPhPersons", "Add a person..."},
        {"SbLabelFilename", "Filename"},
        {"SbLabelTitle", "Title"},
        {"SbLabelRating", "Rating"},
        {"SbLabelDesc", "Description"},
        {"SbLabelDate", "Date"},
        {"SbLabelTime", "Time"},
        {"SbMsgSetMeta", "Set"},
        {"SbMsgInvalidDateTime", "The entered value '{0}' (date/time) does not correspond to the specified format: {1}"},
        
        {"TitleSharePhotos","Share <span></span> photos"},
        {"HintShare","Everybody who has this link can access the shared photos."},
        {"PlaceholderShareName","Optional display name"},
        {"ShareHasTimeout","Limit by time"},
        {"ShareTimeout","Validity in days"},
        {"ShareLink","Created link"},
        {"ShareTarget","Target page for link"},
        {"CreateLink","Create link"},
        {"CopyLink","Copy link to clipboard"},
        {"MailLink","E-mail link"},
        {"IFrameLink","Embed Iframe"},
        {"LinkCopied","The link has been copied to the clipboard"},
        {"LinkNotCopied","Clipboard access not permitted."},

        {"HasSharedPhotosWithYou","has shared photos with you"},
        {"JustClickOnTheLink","Just click on the link: "},
        {"ErrorSharedUrl","(Err040001) The link to the shared photos is invalid or has expired."},

        {"TitleRelativeSelect","Start new query"},
        {"MsgRelativeSelect","Choose criteria for the next query relative to the selected thumbnail"},
        {"HintRelativeSelect","Nothing is selected"},
        {"SelectPhotosSameDay","Photos from the same day"},
        {"SelectPhotosSameMonth","Photos in the same month"},
        {"SelectPhotosSameYear","Photos in the same year"},
        {"SelectPhotosSameHour","Photos before/after one hour"},
        {"SelectPhotosSameDir","Photos in the same directory"},
        {"SelectPhotosSameDirWithSub","Photos in the same directory with subdirectories"},
        {"SelectPhotosDistance","Photos in the area. Indication in kilometers."},
        {"NotAvailable","Not available"},
        
        {"TitleEditQuery","Edit query"},
        {"URL","URL"},
        {"UrlHint","Optional external URL"},
        {"MarkerColor","Markercolor"},
        {"MarkerQuery","Photo query for marker"},
        {"SaveMarker","Save Marker"},
        {"EditMarker","Edit marker"},
        {"DeleteMarker","Delete Marker"},
        {"CreateGeomarkerForQuery","Create Geo-Marker for Query"},
        {"CreateGeomarkerForQueryHint","Creates a geomarker for the current query on the map.<br/>The marker position is taken from the 1st selected photo"},
        {"MessageMarkerHintMustSelect","In order to create a marker on the map for the current query, a photo containing GEO data must be selected."},
        {"ShowGeojsonOnMap","Show GeoJSON file on map"},
        {"ShowGeojsonOnMapWithPhotos","Show GeoJSON file on map with associated photos"},
        
        {"ExecuteForAllPhotos","Execute for all photos of query"},
        {"PluralPhotos","photos"},
        {"PleaseConfirm","Please confirm"},
        {"ShowMeta","Show metadata"},
        {"HideMeta","Hide metadata"},
        {"ShowNavigation","Show navigation"},
        {"HideNavigation","Hide navigation"},
        {"ToggleFullScreen","Full screen (F11)"},
        {"BackToHome","Home"},
        {"Back","Back"},
        {"Thumbs","Thumbnails"},
        {"OriginalSize","Show original Size"},
        {"ShowInNewTab","Download original"},
        
        {"SelectDesign","Select design"},
        {"SaveCurrentDesign","Set current design as default"},
        
        {"ExitScreensver","Terminate screensaver"},


        {"StartStopVideoPlay","Play video"},
        {"StartStopVideoPause","Pause the video"},

        {"PassShareMyScreen","Share my screen"},
        {"PassHintShareMyScreen","Displays my screen on another device, e.g. to control a slide show with a mobile phone. The other device must be logged in to the same PicApport server."},
        {"PassMyKey","Key"},
        {"PassMyKeyPH","Optional key"},
        {"PassAvailableDevices","Devices available for display"},
        {"PassScreenClient","Allow other users to use this device"},
        {"PassScreenClientHint","Allows other logged in users to display photos on this device and control the slideshow."},

        {"PassWrongKey","At least one of the entered keys is wrong."},
        {"PassMsgScreenOrUser","Either everyone can use this screen or you have to choose a user."},
        {"PassPublicScreenClient","Any logged in user is allowed to use this screen."},
        {"PassListOfSharesScreens","The screen of the following users can now be displayed"},
        {"PassStartScreenClient","Start remote screen"},
        {"PassKeyRequired","Key required"},
        {"CloseMeta", "Close"},  
		
        {"MetaTitle","Title/Date"},
        {"MetaRating","Rating"},
        {"MetaTags","Tags"},
        {"MetaPersons","Persons"},
        {"MetaCamera","Camera"},
        {"MetaDescription","Description"},
        {"MetaKameraUnknown","Camera unknown"},
        {"MetaLensUnknown","Lens unknown"},
        
        // Detailed metadata
        
        {"MetaPhotoID", "PhotoID"},
        {"Metadata", "Metadata"},
        {"MetaLikes", "Likes"},
        {"MetaCameraModel", "Camera model"},
        {"MetaSoftware","Software"},
        {"MetaLens", "Lens"},
        {"MetaFocalLength","Focal length"},
        {"MetaApertureValue","Aperture"},
        {"MetaExposureTime", "Exposure time"},
        {"MetaIsoSpeed", "ISO"},
        {"MetaFileName", "Filename"},
        {"MetaFileLocation", "Location"},
        {"MetaDateTimeOriginal", "Shooting date"},
        {"MetaSize", "Size"},
        {"MetaLatitude", "Latitude"},
        {"MetaLongitude", "Longitude"},
        {"MetaKeywords", "Keywords (tags)"},
        {"MetaMyTags","My tags"},
        {"MetaLikedBy", "Liked by"},
        {"MetaFullText","Full-text search"},
        // end

        {"Exif-Title","Title"},
        {"EditMetadata", "Edit metadata"},

        {"ServerManagement", "Server management"},
        {"Serverstate", "Server status"},
        
        
        {"ServerConfiguration", "Server configuration"},
        {"EditConfiguration", "Edit configuration"},

        {"Logfiles", "Logfiles"},
        
        {"MsgConfirmRestartServer","The configuration has been changed. Should the server be restarted?"},
        {"RestartServer","Restart server"},

        {"OfflineMessage","The Picapport server is currently not available. Fotos stored localy can be viewed."},
        {"TitleOffline","Local collection"},
        {"OfflineMenue","Offline status"},

        {"Reconnect","Reconnect"},
        {"ServerOffline","Offline"},
        {"UserManagement","User-Management"},
        {"TitleLogin","PicApport Login"},
        {"UserId","User-id"},
        {"UserIdHint","Enter user-id"},
        {"Password","Password"},
        {"CurrentPassword", "Current password"},
        {"NewPassword", "New password"},
        {"PasswordRepeat","Password repeat"},
        {"PasswordHint","Enter password"},
        {"Login","Login"},
        {"Logoff","Logoff"},
        {"RememberLogin","Remember login on this device"},
        {"UserNotAuthorized","Invalid userid or password"},

        {"AddGroup", "Add new Group"},
        {"ChangeOwnUserData", "Change own user data"},

        {"SetIpAddress", "Assign IP-Address"},
        {"MsgGroupNotSavedYet", "Changes of group data have not been saved yet: "},

        {"MsgGroupConfirmDelete", "Do you really want to delete the group and all of it's members: "},
        {"MsgUserConfirmDelete", "Do you really want to delete the user in all groups: "},
        {"TitleGroupCreateChange", "Create / change group"},
        {"TitleUserCreate", "Create user"},
        {"TitleUserChange", "User-ID: "},

        {"UniqueID","Unique id"},
        {"ValueMustBeEntered","A value must be entered"},
        {"BothPasswordsMustBeEntered","Both passwords must be equal"},
        {"RemoveUser", "Remove from group"},
        {"AddUserToGroup", "Groups..."},
        {"DeleteUser", "Delete user"},
        {"ResetPassword", "Set password"},
        {"CreateAccessTokenUser", "Create Access Token"},
        {"RemoveAccessTokenUser", "Remove Access Token"},

        {"AtLeastOneGroupMustAssigned", "At least one group must be assigned"},
        
        {"IsOwnIpAddress", "Own IP"},
        
        {"NotAuthorized","Not Authorized"},
        
        {"UserTheme", "Color scheme"},
        {"UserThemeModeDefault", "Default"},
        {"UserThemeModeDark", "Dark"},
        {"UserThemeModeLight", "Light"},
        {"UserThemeColor", "Select a separate color"},
                
        {"NotAuthorizedByRoleFilter","Not authorized (Blocked by filter of user group)"},
        
        {"OptionDoesNotExist", "Option {0} does not exist"},
        {"InvalidValueForOption", "Invalid value {1} for option {0}"},
        {"OptionSet", "Option {0} has been set to {1}"},
        {"OptionHint","Please enter options as follows: PaSetOption:id=value"},
        
        {"NewPWAappVersionTitel", "PicApport - PWA"},
        {"NewPWAappVersionText", "A new version of the PicApport Progressive Web App has been installed."},

        {"Month3", new String[] {
            "Jan",
            "Feb",
            "Mar",
            "Apr",
            "May",
            "Jun",
            "Jul",
            "Aug",
            "Sep",
            "Oct",
            "Nov",
            "Dec"
        }},
        {"OpAnd", "and"},
        {"OpOr", "or"},
        {"OpNot", "not"},
        {"DownloadOriginal", "download original"},
        
        
        {"TitleViewAbout", "About Picapport"},
        {"TitleViewConfigServer", "Server configuration"},
        {"TitleViewConfigServerError", "Server error"},
        {"TextViewConfigServer", "Configure the port for the server. Press OK to confirm the settings."},
        {"TextViewConfigServerError", "An error has occurred! Perhaps the configured port is already in use. Configure the port for the server. Press OK to confirm the settings."},
        {"ConfigServer.Button.Ok", "Ok"},
        {"ConfigServer.Button.Abort", "Abort"},
        {"ConfigServer.Button.Back", "Back"},
        {"ConfigServer.Button.Continue", "Continue"},
        {"ConfigServer.InternWarningDialog.Title", "Warning!"},
        {"ConfigServer.InternWarningDialog.Text", "You have made no change. The problem may still exist."},
        {"ConfigServer.WebApi.Active", "WebApi/PhotoSync active"},
      
        {"TitleViewLogfile", "View log-files"},
        {"LogFile.Title.Account", "Account"},
        {"LogFile.Title.Status", "Status"},
        {"LogFile.Title.Date", "Date"},
        {"LogFile.Title.From", "Sender"},
        {"LogFile.Title.Attachment","Attachment"},
        {"LogFile.Title.File","File"},
        {"LogFile.Title.BackupFile","Backup-file"},
        {"LogFile.Title.Title","Title"},
        {"LogFile.Title.Rating","Rating"},
        {"LogFile.Title.Tags","Tags"},
        {"LogFile.Title.Persons","Persons"},
        {"LogFile.Title.HasDescription","Has description"},

        {"TitleMailEdit", "Edit e-mail accounts"},
        
        {"MailEdit.CloseDialog.Title", "Close Window?"},
        {"MailEdit.CloseDialog.Text", "Do you really want to close the window? \nPossible changes may be lost."},
        
        {"MailEdit.Val.Pop3SSLPort", "995"},
        {"MailEdit.Val.Pop3Port", "110"},
        
        {"MailEdit.ToolTip.NoRules", "No rule has been created for this account!"},
        {"MailEdit.ToolTip.Up", "Move up"},
        {"MailEdit.ToolTip.Down", "Move down"},
        {"MailEdit.ToolTip.CopyRule", "Copy rule"},
        {"MailEdit.ToolTip.RemoveFromServer", "Remove e-mails from this sender after processing\nfrom the mailbox. (This is the default)"},
        {"MailEdit.ToolTip.AccountRemoveUnmatchedMailsFromServer", "Removes all e-mails without a matching\nrule from the mailbox. (This is the default)"},
        {"MailEdit.Edit.CopyOf", "CopyOf"},
        {"MailEdit.ToolTip.MailRegEx", "E-mail address of the sender to whom this rule applies.\n\nThe following entries are allowed:\n   firstname.lastname@mydomain.de -> exactly this sender address\n   @mydomain.de -> all senders of the domain @mydomain.de\n   name.nachname -> firstname.lastname on any domain. e.g. firstname.lastname@gmail.com\n   * -> arbitrary sender\nFor experts:\n   Prepend with a percent sign(%) to use Regular Expressions.\nExample:\n   %(name).*(@gmail.com) -> all senders containing [name] and end with [gmail.com].\nImportant:\n   The following characters must be preceded by a \"\\\"(Backslash): ^(Carret) and \\(Backslash)"},
        {"MailEdit.ToolTip.CustomSavePath", "Folder structure underneath the storage path.\nUse the following optional   placeholders to\ndefine your folder structure:\n   $YY$ = year\n   $MM$ = month\n   $DD$ = day\n   $H$ = hour\n   $M$ = minutes\n   $mail.sender$ = sender\n   $mail.localpart$ = local part e.g. john.doe\n   $mail.domain$ = domain e.g. @gmail.com\n\nDate and time are based on the creation date of the photo.\nExample:\n   \\$YY$\\$MM$\\$mail.localpart$\nergibt:\n   \\2014\\08\\john.doe"},
        {"MailEdit.ToolTip.SavePath", "Path to folder for received mails.\nYou can add additional folders in the main application.\n\nThe following option allows you to define\na sub-structure."},
        {"MailEdit.ToolTip.CustomTags", "Add additional tags to the metadata of the photo.\nTags must be comma separated.\nExample:\n   Nature, Photographer, JohnDoe "},
        {"MailEdit.ToolTip.DeleteAccount", "Delete account"},
        {"MailEdit.ToolTip.DeleteRule", "Delete rule"},

        {"MailEdit.Screen.RuleEdit.Title.Edit", "Edit rule"},
        {"MailEdit.Screen.RuleEdit.Title.Create", "Create rule"},
        {"MailEdit.Screen.RuleEdit.MailSender", "E-mail sender:"},
        {"MailEdit.Screen.RuleEdit.SavePath", "Save path:"},
        {"MailEdit.Screen.RuleEdit.SavePathYYMMAA", "Year \\ Month \\ Sender"},
        {"MailEdit.Screen.RuleEdit.SavePathYYAA", "Year \\ Sender"},
        {"MailEdit.Screen.RuleEdit.SavePathCustom", "Custom:"},
        {"MailEdit.Screen.RuleEdit.ImageDescription", "Image description"},
        {"MailEdit.Screen.RuleEdit.AcceptImageTitle", "Photo title from e-mail Subject"},
        {"MailEdit.Screen.RuleEdit.AcceptImageRating", "Rating from e-mail Subject"},
        {"MailEdit.Screen.RuleEdit.AcceptImageDescription", "Description from e-mail Subject"},
        {"MailEdit.Screen.RuleEdit.Tags", "Add custom tags"},
        {"MailEdit.Screen.RuleEdit.SenderTags", "Custom tags from e-mail Subject"},
        {"MailEdit.Screen.RuleEdit.BackupPath", "Backup path:"},
        {"MailEdit.Screen.RuleEdit.RemoveFromServer", "Remove from Server"},
        {"MailEdit.Screen.RuleEdit.ExamplePathLabel", "Example:"},

        {"MailEdit.Screen.AccountCreate.Title", "New e-mail account"},
        {"MailEdit.Screen.AccountCreate.Mail", "E-mail"}, 
        {"MailEdit.Screen.AccountCreate.Password", "Password"}, 
        {"MailEdit.Screen.AccountCreate.ServerIn", "Incoming mail server (POP)"}, 
        {"MailEdit.Screen.AccountCreate.ServerInPort", "Port"}, 
        {"MailEdit.Screen.AccountCreate.SSL", "SSL"}, 
        {"MailEdit.Screen.AccountCreate.MsgInvalidMail", "*invalid e-mail"},
        {"MailEdit.Screen.AccountCreate.MsgLoginIncorrect", "Login incorrect"},
        {"MailEdit.Screen.AccountCreate.MsgLoginCorrect", "Login OK"},
        {"MailEdit.Screen.AccountCreate.RemoveUnmatchedMailsFromServer", "Remove e-mails without rules from the server"}, 
        {"MailEdit.Screen.AccountCreate.AdvancedSettings", "Advanced settings"}, 
        {"MailEdit.Screen.AccountCreate.MsgEMailAlreadyExists", "*e-mail already exists"},
        
        {"MailEdit.Screen.AccountEdit.Title", "Edit e-mail account"},
        
        {"MailEdit.Screen.AccountManager.Title", "Edit accounts"},
        {"MailEdit.Screen.AccountManager.ChooseAccount", "choose e-mail account"},
        {"MailEdit.Screen.AccountManager.AddAccount", "+ add account"},

        {"MailEdit.Screen.RulesManager.Title", "Edit rule"},
        {"MailEdit.Screen.RulesManager.ChooseAccount", "Choose account"},        
        
        {"MailEdit.Screen.RulesChoose.Title", "All rules"},
        {"MailEdit.Screen.RulesChoose.SubTitle", "Accept fotos from:"},
        {"MailEdit.Screen.RulesChoose.AddAccount", "+ add sender rule"},

        {"MailEdit.Button.Ok", "Ok"},
        {"MailEdit.Button.Dismiss", "Discard"},
        {"MailEdit.Button.Abort", "Abort"},
        {"MailEdit.Button.Delete", "Delete"},
        {"MailEdit.Button.Save", "Save"},
        {"MailEdit.Button.Connect", "Connect"},
        {"MailEdit.Button.Apply", "Apply"},
        {"MailEdit.Button.Test", "Test"},
        {"MailEdit.Button.Rules", "Rules"},
        {"MailEdit.Button.Accounts", "Accounts"},
        {"MailEdit.Button.Custom", "Custom"},
        {"MailEdit.Button.Close", "Close"},
        {"MailEdit.Button.Choose", "Choose"},
        {"MailEdit.Button.Clear", "Clear"},

        {"MailEdit.Dialog.Title.DismissChangedValue", "Discard changes?"},
        {"MailEdit.Dialog.Title.CautionWildcard", "Caution! Wildcard."},
        {"MailEdit.Dialog.Title.PleaseEnterTheSenderAddress", "Sender address is missing!"},
        {"MailEdit.Dialog.Title.DuplicateSenderAddress", "Sender address already exits!"},
        {"MailEdit.Dialog.Title.BackupIllegalPath", "Path can not be selected!"},
        {"MailEdit.Dialog.Title.DeleteRule", "Delete rule?"},
        {"MailEdit.Dialog.Title.DeleteAccount", "Delete account?"},
        {"MailEdit.Dialog.Title.NoSavePath", "Save path missing"},
        {"MailEdit.Dialog.Title.WrongRegEx", "Error in the regular expression"},
        {"MailEdit.Dialog.Title.WrongMailFormat", "Invalid sender e-mail address"},
        
        {"MailEdit.Dialog.Text.DismissChangedValue", "Really discard the changes?"},
        {"MailEdit.Dialog.Text.CautionWildcard", "By using the rule \"*\", other rules are no longer effective!"
                                                  +" Do you want to save the rule anyway?"},
        {"MailEdit.Dialog.Text.PleaseEnterTheSenderAddress", "\"E-mail sender\" must not be empty."},
        {"MailEdit.Dialog.Text.DuplicateSenderAddress", "A rule for this sender address already exists. "},
        {"MailEdit.Dialog.Text.BackupIllegalPath", "This folder can not be used, because it's"
                                                          +" a subfolder of a foto-directory."
                                                          +" Please choose a different directory."},
        {"MailEdit.Dialog.Text.DeleteRule", "Should this rule be permanently deleted?"},
        {"MailEdit.Dialog.Text.DeleteAccount", "Should this account be permanently deleted?"},
        {"MailEdit.Dialog.Text.NoSavePath", "No save path for fotos found."
                                               +" Check main application if at least"
                                               +" one photo directory (root-path) has been defined."},
        {"MailEdit.Dialog.Text.WrongRegEx", "Error in the regular expression"},
        {"MailEdit.Dialog.Text.WrongMailFormat", "The entered value for e-mail sender is not valid."},

        // Help-Text for Commands
        {"cmdhelp-notavailable"     ,"No help available."},
        {"cmdhelp-addroot"          ,"Adds a new root-folder to the server.\n"
                                     +"  2 Parameter separated by comma:\n"
                                     +"  1st Parameter: Unique ID for the folder\n"
                                     +"  2nd Parameter: Path to folder\n"
                                     +"  Example: addroot myPhotos, C:\\myphotos"},        
        {"cmdhelp-dbstatus"         ,"Shows current database-status (number of Photos etc.)"},
        {"cmdhelp-dbinit"           ,"Initializes the database after the next restart of PicApport.\n"
                                     +"IMPORTANT: This command is only active after a restart of the program."},
        {"cmdhelp-exit"             ,"Terminates the PicApport-Server. Parameter:\n"
                                     +"  exitcode (integer value >=0)"},        
        {"cmdhelp-help"             ,"Shows this help."},
        {"cmdhelp-hideintotray"     ,"Minimize the program into the system tray."},
        
        {"cmdhelp-dbservice"        ,"Database Service and Reorganization\n"
        			     +"  This command will start automatically after each crawl cycle.\n"
                                     +"  Trys to obtain missing thumbnails in the database.\n"
                                     +"  This may be necessary if in the jpg files were no thumbnails.\n"
                                     +"  In addition, non-existent photos will be deleted from the database."},                
        {"cmdhelp-exportmetadata"    ,"Exports all Metadata of the database to an XML file."},
                
        {"cmdhelp-removeroot"       ,"Removes a root-folder from the server configuration "
                                     +" 1 Parameter:\n"
                                     +"  1st Parameter: unique ID for the folder\n"
                                     +"  Example: removeroot myPhotos"},
        {"cmdhelp-restorefromtray"  ,"Maximizes the PicApport server from the system tray."},
                
        {"cmdhelp-signalrootadded"    ,"@hide"},
        {"cmdhelp-signalrootremoved" ,"@hide"},
        
        {"cmdhelp-startcrawler"     ,"Starts the directory/folder crawler\n"
                                     +"  This happens automatically when the program starts and then every 5 minutes."},
        {"cmdhelp-startfetchmail"   ,"Loads e-mail from the configured mail-boxes.\n"
                                     +"  This happens automatically when the program starts and then every 9 minutes."},
        {"cmdhelp-statusmessage"       ,"Output a message to the user."},                                 
        {"cmdhelp-stopdbworker"      ,"Stops all pending database actions."},                    
        {"cmdhelp-trace"            ,"Sets the trace level. One parameter with the following options:\n"
                                     +"  off -----> No output\n"
                                     +"  error ---> Only Erors\n"
                                     +"  warning -> Errors and Warnings\n"
                                     +"  info ----> Errors and Warnings and Infos\n"
                                     +"  debug ---> Debug (Attention! Server will be very slow)"},
        {"cmdhelp-version"            ,"Displays current version."},
        {"cmdhelp-networkstatus"      ,"Shows Network configuration of server."},
        {"cmdhelp-status"             ,"Shows all available status infos."},
        {"cmdhelp-reloadqueries"   ,"Reloads all .xml-files from the queries directory."},
        {"cmdhelp-reloaddesigns"   ,"Reloads all designs from the designs directory."},
        {"cmdhelp-createqueryicons","Creates missing icons for existing queries."},
        {"cmdhelp-heapstatus"         ,"Shows memory(heap) Status (after a GC)."},
        {"cmdhelp-clearvidcache"      ,"Deletes all vid-chaches of all sessions."},        
        {"cmdhelp-env"                ,"Shows environment and configuration properties."},
        {"cmdhelp-updateclientcache"  ,"Forces all clients to update the cache on next reload."},
        {"cmdhelp-restart"            ,"Restart a component. One parameter with the following options:\n"
                                       +"  server -----> Restart internal webserver\n"
                                       +"                e.g. after ports have been changed."},
        {"cmdhelp-plugins"            ,"Control plug-in subsystem:\n"
                                       +"  status-------------> List plug-ins\n"
                                       +"  updatesubstitutes -> Force update of all substitute files (*.$.jpg)\n"
                                       },
        {"cmdhelp-clearphotocache"    ,"Clears the photocache"},
        {"cmdhelp-sslcert"            ,"Shows SHA1-Fingerprint of SSL-Certificate"},        
        {"cmdhelp-exportkeywords"     ,"Exports all keywords to the file .picapport/PicApportKeywords.json."},                        
        {"cmdhelp-reloadaddons"       ,"Reloads all Groovy addons without starting the server."},       
        {"cmdhelp-fsmstatus"          ,"Filesystem-Monitor-Status"},
                
        {"thesaurusDefault","#------------------------------------------------------------------------------\n"+
"# PicApport thesaurus file. (c) 2019 Northwind Labs\n"+
"# encoding UTF-8\n"+
"#\n"+
"# 3 types of lines are allowed:\n"+
"# - Comment lines with # on the 1st position\n"+
"# - empty lines\n"+
"# - Word line (specifies all synonyms for a word separated by spaces)\n"+
"#------------------------------------------------------------------------------\n"+
"\n"+
"#Example (can be deleted)\n"+
"journey, journeys, holiday, holidays\n"+
"\n"}
    };

}

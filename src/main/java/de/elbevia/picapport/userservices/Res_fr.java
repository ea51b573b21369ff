/*
 * Supplies French text and default account setup as one key-to-value table that the inherited
 * bundle lookup reads through getContents. String values give the names of the permission groups
 * and one description for each "pap:..." permission key. The "groups", "grp.$shared" and "users"
 * entries hold arrays of rows describing default groups and users, while the keys "admins",
 * "family", "guests" and "$shared" map to arrays of permission ids. The table is a single static
 * array built when the class is initialized, so it exists before the first getContents call and
 * every lookup reads that same data.
 */
package de.elbevia.picapport.userservices;

import de.elbevia.base.CcResourceBundle;

/**
 * Each row of contents is a two-element pair of key and value, but value types differ: plain
 * strings for labels and descriptions, String[][] for "groups" and "users", and String[] for
 * "grp.$shared" and the four permission lists, so callers must cast to the type their key carries.
 * Inside "groups" a row reads id, display name, description, for example { "guests", "Invité",
 * "Groupe standard..." }. A "users" row adds one column: group id, login name, display name,
 * description. The ids "admins", "family" and "guests" recur as the first column of those rows and
 * as top-level keys naming each group's permission list.
 */
public final class Res_fr extends CcResourceBundle {

    /**
     * @see de.elbevia.base.CcResourceBundle
     */
    static final Object[][] contents = {
            // Permission Groups
            { "PermGrpFotoAccess", "Accès au photo" },
            { "PermGrpAdmin", "Gestion" },
            { "PermGrpFeature", "Personnaliser le programme" },
            { "PermGrpEditMeta", "Modifier les métadonnées" },

            // Permission Description
            {
                    "pap:admin:user", "Autorisation de créer, modifier ou supprimer des utilisateurs." },
            {
                    "pap:admin:user:local", "Autorisation d'inviter d'autre utilisateur dans le groupe." },
            {
                    "pap:admin:group", "Autorisation de créer, modifier ou supprimer des groupes." },
            {
                    "pap:admin:changeownpassword", "Autorisation de changer son propre mot de passe." },
            {
                    "pap:admin:assignipadress", "Autorisation de lier une adresse IP à son propre compte." },
            {
                    "pap:admin:shares", "Autorisation de gérer les liens pour les photos partagées." },
            {
                    "pap:admin:useroptions", "Autorisation de définir les options du programme par"
                            + " l'intermédiaire des entrées dans la boîte de recherche globale." },
            {
                    "pap:admin:addon:config", "Autorisation de définir les paramètres de configuration des add-ons." },

            {
                    "pap:access:uploads", "Autorisation de Charger des photos." },
            {
                    "pap:access:ownuploadsvisible", "Toujours rendre visible mes photos charger quelles que "
                            + "soient les paramètres de filtre." },
            {
                    "pap:access:downloads", "Autorisation  télécharger / Afficher fichier original "
                            + "(photos en taille originale)." },
            {
                    "pap:access:downloadswithmetadata",
                    "Garder les métadonnées originales des fichiers .jpg dans le dossier Téléchargements." },
            {
                    "pap:access:metadata", "Autorisation de visualiser les métadonnées." },
            {
                    "pap:access:share", "Autorisation de partager les photos (Généré un lien)." },

            {
                    "pap:feature:search", "Autorisation d'effectuer une recherche en texte intégral"
                            + " (Visibilité: le champ de recherche globale)." },
            {
                    "pap:feature:options",
                    "Autorisation de définir des options de recherche (Visibilité: Option de recherche)." },
            {
                    "pap:feature:dyncol:view",
                    "Autorisation d'afficher la 'Collection dynamique' (Visibilité: 'Collection dynamique)." },
            {
                    "pap:feature:dyncol:glob", "Autorisation globale d'afficher 'Collection dynamique'"
                            + "(Si non défini, ne seront visible que des photos propre à l'utilisateur ou au groupe)" },
            {
                    "pap:feature:dyncol:edit:glob",
                    "Enregistrer, modifier et supprimer la 'Collection dynamique' globale." },
            {
                    "pap:feature:dyncol:edit:group",
                    "Enregistrer, modifier et supprimer "
                            + "la 'Collection dynamique' au sein du propre groupe(s)." },
            {
                    "pap:feature:dyncol:edit:user",
                    "Enregistrer, modifier et supprimer la 'Collection dynamique' pour son propre compte." },
            {
                    "pap:feature:offcol", "Autorisation de créer une 'Collection locale'." },
            {
                    "pap:feature:dirbrowser",
                    "Autorisation d'utiliser le gestionnaire de fichiers. (Visibilité: Fichiers)." },
            {
                    "pap:feature:msg:newfotos", "Notification en cas ne nouvelle photos."
                            + " si défini, l'utilisateur reçoit une notification sur la page d'acceuil lorsque de"
                            + " nouvelles photos sont disponibles." },
            {
                    "pap:feature:msg:queryresult", "si défini,en mode Thumbnail seront affiché la requête"
                            + " et le nombre de photo trouvée(s)." },
            {
                    "pap:feature:map", "Autorisation d'utiliser la carte intégré." },
            {
                    "pap:feature:designs:select", "Autorisation de selectionner les Designs." },
            {
                    "pap:feature:designs:changedefault", "Autorisation de définir le Design Standard." },
            {
                    "pap:feature:thumbs:canselect",
                    "Autorisation de selectionner les photos en vue Thumbnail." },
            {
                    "pap:editmeta:mytags:like", "Autorisation de liker une photo." },
            {
                    "pap:editmeta:mytags:tags", "Autorisation de gérer mes propres tags (Mes tags)." },
            {
                    "pap:editmeta:geo:location",
                    "Autorisation d'insérer des coordonnées géographiques (Géolocalisation)." },
            {
                    "pap:editmeta:photo", "Autorisation de modifier des métadonnées des photos."
                            + " (Titre, description, date, etc.)" },
            {
                    "pap:feature:sharescreen:send", "Autorisation de partager son propre écran." },
            {
                    "pap:feature:sharescreen:receive", "Autorisation d'accés à l'ecran distant." },
            {
                    "pap:feature:sharescreen:autorecieve",
                    "Autorisation d'accéder automatiquement à l'écran distant"
                            + " durant le diaporama. (P.e. pour un cadre photo)." },
            {
                    "pap:admin:server",
                    "Autorisation pour l'administration du serveur via l'interface graphique Web" },
            {
                    "pap:access:removephotos", "Autorisation de effacer des photos." },
            {
                    "pap:feature:mapedit", "Autorisation d'éditer les marqueurs sur la carte." },
            {
                    "pap:feature:timeline", "Autorisation d'utiliser la timeline (chronologie)."
                            + " (Visibilite: Timeline)" },
            {
                    "pap:feature:keywordtree",
                    "Autorisation d'utiliser l'arborescence des mots clés (Keyword-Tree)."
                            + " (Visibilité: arborescence de mots clés)" },

            // Description of groups
            { "groups", new String[][] {
                    { "admins", "Administrateur Système",
                            "Groupe standard pour Administrateur du Système avec privilèges pour la gestion des utilisateurs."
                    },
                    { "family", "Famille",
                            "Groupe standard pour membres de la famille avec privilèges." },
                    { "guests", "Invité",
                            "Groupe standard pour invité avec droits d'accès limités." } } },
                    { "grp.$shared", new String[] { "$shared", "Photo(s) partager",
                            "Groupe standard pour photo(s) partager (Liens)." } },

                    // Description of users
                    { "users", new String[][] {
                            { "admins", "administrateur", "Administrateur Système",
                                    "Important! sur Tout nouveau système rappelez-vous de changer le mot de passe." },
                            { "family", "picapport", "PicApport",
                                    "Si cet utilisateur existe et est actif, vous seriez toujours connecté automatiquement à cet utilisateur." },
                            { "guests", "invité", "Invité",
                                    "Utilisateur standard pour invité avec droits d'accès limités." } } },

                    // Assignment of permissions to groups
                    { "admins", new String[] {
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
                            Permission.PAP_EDITMETA_PHOTO.getId() } },
                    { "family", new String[] {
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
                            Permission.PAP_EDITMETA_MYTAGS_TAGS.getId() } },
                    { "guests", new String[] {
                            Permission.PAP_FEATURE_SEARCH.getId(),
                            Permission.PAP_FEATURE_OPTIONS.getId(),
                            Permission.PAP_FEATURE_DYNCOL.getId(),
                            Permission.PAP_FEATURE_DYNCOL_GLOB.getId(),
                            Permission.PAP_FEATURE_DESIGN_SELECT.getId() } },
                            { "$shared", new String[] {
                                    Permission.PAP_ACCESS_DOWNLOADS.getId(),
                                    Permission.PAP_ACCESS_DOWNLOADS_WITHMETADATA.getId(),
                                    Permission.PAP_ACCESS_METADATA.getId(),
                                    Permission.PAP_FEATURE_MSG_QUERY_RESULT.getId(),
                                    Permission.PAP_FEATURE_MAP.getId(),
                                    Permission.PAP_FEATURE_DESIGN_SELECT.getId(),
                                    Permission.PAP_FEATURE_THUMBS_CANSELECT.getId(),
                            } }
    };

    /**
     * Hands the bundle machinery the table defined above rather than building rows per call. The
     * permission-list values are filled by calling getId on Permission constants during static
     * initialization, so an id changed in Permission shows up here without editing this table,
     * while the French descriptions stay keyed by the literal "pap:..." strings and must be kept
     * in step by hand. Adding a key means adding one row to contents; a key missing here will not
     * be found through this class.
     */
    @Override
    public Object[][] getContents() {
        // Returns the static array itself, so every call yields the same instance holding the rows
        // built once at class initialization.
        return contents;
    }
}

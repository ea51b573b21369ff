/*
 * Supplies the Spanish texts and default setup data for the permission system as one static table
 * of key/value pairs, which the bundle hands out through getContents. Plain string entries map
 * permission-group keys and "pap:..." permission ids to their display labels and descriptions. The
 * "groups" and "users" keys hold String[][] rows that describe the three default groups and one
 * user per group, and "grp.$shared" holds a single String[] row for the shared-media group. The
 * rows are (id, name, description) for groups and (group id, login name, account name,
 * description) for users. Each group id used in those rows ("admins", "family", "guests") is also
 * a top-level key, as is "$shared", and each such key maps to a String[] of that group's default
 * permission ids. These ids are read from Permission.getId() once, when the class is initialised.
 * Because values are Strings, String[] or String[][] depending on the key, a caller must know
 * which type each key holds.
 */
package de.elbevia.picapport.userservices;

import de.elbevia.base.CcResourceBundle;

/**
 * Spanish translation for berechtigungssystem.
 */
public final class Res_es extends CcResourceBundle {

  /**
   * Spanish Ressource bundle.
   */
  static final Object[][] contents = {
    // Permission Groups
    { "PermGrpFotoAccess", "Acceso a fotos" },
    { "PermGrpAdmin", "administración" },
    { "PermGrpFeature", "características del programan" },
    { "PermGrpEditMeta", "editar Metadata" },

    // Berechtigungen
    // Admin
    { "pap:admin:user", "Autorización para crear, modificar y borrar usuario." },
    { "pap:admin:user:local", "Autorización para permitir usuarios adicionales para su propio grupo (s)." },
    { "pap:admin:group", "Autorización para crear, modificar y borrar grupos de usuarios." },
    { "pap:admin:changeownpassword", "Autorización para cambiar la propia contraseña" },
    { "pap:admin:assignipadress", "Autorización para vincular una dirección IP con su propia cuenta." },
    { "pap:admin:shares", "Autorización para administrar enlaces para fotos compartidas." },
    { "pap:admin:useroptions", "Autorización para establecer opciones de programa a través de entradas en el campo de búsqueda global." },
    { "pap:admin:addon:config", "Autorización para poner parámetros de configuración cuales pertenecen a los Add-Ons." },

    // Access
    { "pap:access:uploads", "Autorizacion para subir archivos." },
    { "pap:access:ownuploadsvisible", "Uploads de un usuario siempre son visibles para él, independientemente de la configuración del filtro." },
    { "pap:access:downloads", "Autorización para descargar / mostrar archivos originales (fotos en tamaño original)." },
    { "pap:access:downloadswithmetadata", "Los metadatos originales de los archivos .jpg se conservan en las descargas." },
    { "pap:access:metadata", "Autorización para ver metadatos de fotos." },
    { "pap:access:share", "Autorización para compartir fotos (crear enlace)." },

    // Features
    { "pap:feature:search", "Autorización para realizar búsquedas de texto completo (visibilidad: del campo de búsqueda global)." },
    { "pap:feature:options", "Autorización para establecer opciones de búsqueda (visibilidad: opciones de búsqueda)." },
    { "pap:feature:dyncol:view", "Autorización para mostrar 'colecciones dinámicas' (visibilidad: 'colección dinámica')." },
    { "pap:feature:dyncol:glob", "Autorización para mostrar 'colecciones dinámicas' globales (si no está configurado, solo grupos o específicos del usuario son visibles)" },
    { "pap:feature:dyncol:edit:glob", "Guardar, modificar y eliminar 'colecciones dinámicas' globales." },
    { "pap:feature:dyncol:edit:group", "Guardar, modificar y eliminar 'colecciones dinámicas' dentro de su propio grupo(s)." },
    { "pap:feature:dyncol:edit:user", "Guardar, modificar y eliminar 'colecciones dinámicas' para la propia cuenta de usuario." },
    { "pap:feature:offcol", "Autorización para crear 'Colecciones locales'." },
    { "pap:feature:dirbrowser", "Autorización para usar el directorio del navegador. (Visibilidad: directorios)." },
    { "pap:feature:msg:newfotos", "Información sobre fotos nuevas. Si se establece, el usuario obtiene una información en la página de inicio si hay nuevas fotos disponibles." },
    { "pap:feature:msg:queryresult", "Si se establece, la visualización de miniaturas en el título muestra la consulta y el número de fotos encontradas." },
    { "pap:feature:map", "Autorización para usar el módulo de mapa integrado." },

    { "pap:feature:designs:select", "Autorización para seleccionar temas." },
    { "pap:feature:designs:changedefault", "Autorización para establecer el diseño estándar." },

    { "pap:feature:thumbs:canselect", "Autorización para seleccionar fotos en la vista en miniatura." },

    // Editmeta
    { "pap:editmeta:mytags:like", "Autorización para dar un ´me gusta´ a un foto'." },
    { "pap:editmeta:mytags:tags", "Autorización para administrar etiquetas propias (mis etiquetas)." },

    { "pap:editmeta:geo:location", "Autorización para establecer geocoordenadas (geotagging)." },

    { "pap:editmeta:photo", "Autorización para editar los metadatos de la foto. (Título, fecha de grabación, etc.)" },

    { "pap:feature:sharescreen:send", "Autorización para compartir la propia pantalla." },
    { "pap:feature:sharescreen:receive", "Autorización para ver la pantalla extranjera." },
    { "pap:feature:sharescreen:autorecieve", "Autorización para mostrar pantalla extranjera automaticamente cuando se está ejecutando la presentación de diapositivas (por ejemplo, para marcos de imágenes)." },
    { "pap:admin:server", "Autorización para la administración del servidor a través de la GUI Web." },

    { "pap:access:removephotos", "Permiso para eliminar fotos." },

    { "pap:feature:mapedit", "Permiso para editar marcadores en el mapa." },

    { "pap:feature:timeline", "Permiso para usar el timeline (cronograma). (Visibilidad: Timeline)" },

    { "pap:feature:keywordtree", "Permiso para usar el árbol de palabras clave (Keyword-Tree).  (Visibilidad: árbol de palabras clave)" },

    // Gruppen
    { "groups", new String[][] {
      // 1. id, 2. Name, 3. Beschreibung
      { "admins", "Administradores de Systemas", "Grupo estándar para la administración del sistema con derechos extendidos para la administración del usuario." },
      { "family", "Familia", "Grupo predeterminado para miembros de la familia con derechos extendidos." },
      { "guests", "Visitadores", "Grupo predeterminado para invitados con derechos reducidos." }
    } },
    // Gruppe für geteilte Media
    { "grp.$shared", new String[] { "$shared", "Fotos compartidas", "Grupo estándar para fotos compartidas (enlaces)." } },
    // Benutzer
    { "users", new String[][] {
      // 1. id, 2. Login-Name, 3. Name des Accounts, 4. Beschreibung
      { "admins", "admin", "Administrador de Systemas", "Importante! Para un nuevo sistema, no olvide cambiar la contraseña." },
      { "family", "picapport", "PicApport", "Si este usuario existe y está activo, este usuario siempre está conectado automáticamente." },
      { "guests", "visitador", "Visitador", "Usuario estándar para invitados con derechos reducidos." }
    } },

    // Vergabe der Default-Berechtigungen, gruppenbezogen
    // 1. Gruppen-ID, dann Berechtigungen
    { "admins", new String[] {
      // Admin
      Permission.PAP_ADMIN_USER.getId(),
      Permission.PAP_ADMIN_GROUP.getId(),
      Permission.PAP_ADMIN_CHANGEOWNPASSWORD.getId(),
      Permission.PAP_ADMIN_ASSIGNIPADRESS.getId(),
      Permission.PAP_ADMIN_SHARES.getId(),
      Permission.PAP_ADMIN_USEROPTIONS.getId(),
      Permission.PAP_ADMIN_ADDON_CONFIGURATION.getId(),

      // Zugriff auf Items
      Permission.PAP_ACCESS_UPLOADS.getId(),
      Permission.PAP_ACCESS_UPLOADSOWNVISIBLE.getId(),
      Permission.PAP_ACCESS_DOWNLOADS.getId(),
      Permission.PAP_ACCESS_DOWNLOADS_WITHMETADATA.getId(),
      Permission.PAP_ACCESS_METADATA.getId(),
      Permission.PAP_ACCESS_SHARE.getId(),

      // Features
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

      // Editmeta
      Permission.PAP_EDITMETA_MYTAGS_LIKE.getId(),
      Permission.PAP_EDITMETA_MYTAGS_TAGS.getId(),
      Permission.PAP_EDITMETA_GEO_LOCATION.getId(),
      Permission.PAP_EDITMETA_PHOTO.getId()
      }
    },
    { "family", new String[] {
      // Admin
      Permission.PAP_ADMIN_CHANGEOWNPASSWORD.getId(),
      Permission.PAP_ADMIN_USEROPTIONS.getId(),
      Permission.PAP_ADMIN_ADDON_CONFIGURATION.getId(),

      // Access
      Permission.PAP_ACCESS_UPLOADS.getId(),
      Permission.PAP_ACCESS_UPLOADSOWNVISIBLE.getId(),
      Permission.PAP_ACCESS_DOWNLOADS.getId(),
      Permission.PAP_ACCESS_DOWNLOADS_WITHMETADATA.getId(),
      Permission.PAP_ACCESS_METADATA.getId(),

      // Features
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

      // Editmeta
      Permission.PAP_EDITMETA_MYTAGS_LIKE.getId(),
      Permission.PAP_EDITMETA_MYTAGS_TAGS.getId() }
    },
    { "guests", new String[] {
      Permission.PAP_FEATURE_SEARCH.getId(),
      Permission.PAP_FEATURE_OPTIONS.getId(),

      Permission.PAP_FEATURE_DYNCOL.getId(),
      Permission.PAP_FEATURE_DYNCOL_GLOB.getId(),

      Permission.PAP_FEATURE_DESIGN_SELECT.getId() }
    },
    { "$shared", new String[] {
      // Zugriff auf Items
      Permission.PAP_ACCESS_DOWNLOADS.getId(),
      Permission.PAP_ACCESS_DOWNLOADS_WITHMETADATA.getId(),
      Permission.PAP_ACCESS_METADATA.getId(),
      // Features
      Permission.PAP_FEATURE_MSG_QUERY_RESULT.getId(),
      Permission.PAP_FEATURE_MAP.getId(),
      Permission.PAP_FEATURE_DESIGN_SELECT.getId(),
      Permission.PAP_FEATURE_THUMBS_CANSELECT.getId(),
    } }
  };

  /*
   * (non-Javadoc)
   *
   * @see java.util.ListResourceBundle#getContents()
   */
  @Override
  public Object[][] getContents() {
    // Returns the static table itself rather than a copy, so every call gets the same array
    // instance. Any change a caller makes to its rows is therefore seen by all later lookups
    // through this bundle.
    return contents;
  }
}

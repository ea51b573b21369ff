/*
 * Provides the French texts for the user manager as one key-to-value table for the resource bundle
 * base class. Rows fall into three groups: status messages under cmd., help for console commands
 * under cmdhelp-, and exception messages keyed as ExceptionName.Variant. No value contains {n}
 * placeholders or HTML, and line breaks are embedded as \n. Accented letters sit directly in the
 * source, so the compiler must read the file in the encoding it was saved in. getContents hands
 * out a copy of the outer table, not the table itself.
 */
package de.elbevia.ccuser2;

import de.elbevia.base.CcResourceBundle;

/**
 * Being final, the class cannot be subclassed, so getContents cannot be overridden.
 */
public final class Res_fr extends CcResourceBundle {
    
    /**
     * Except for help, notavailable and load, each cmdhelp- value has two parts joined by a
     * newline. The first is a one-line description. The second is the usage line, starting with
     * '>' and the command name, with arguments in square brackets separated by commas, such as
     * >assignuser [userid], [roleid]. Each exception group here has a Default text. Several values
     * are fragments: those ending in ':' such as InvalidIdException.UnknownId, and the
     * AuthenticationException realm variants that begin mid-sentence.
     */
    static final Object[][] contents = {
    
                                         { "Programmname",                                 "CcUser2"                                                                                              }
    
                                         ,
                                         { "cmd.reloadingData",                            "Les Données sont en cour de chargement ..."                                     }
                                         ,
                                         { "cmd.reloadingDataFinished",                    "Le chargement des données s'est éffectué avec succès."                                     }
    
    ,
                                         { "cmdhelp-help",                                 "Affiche l'aide"                                                                                                                                       }
    ,
                                         {
                                          "cmdhelp-notavailable",
                                          "Aucune aide disponible"                                                                                                          }
    
    ,
                                         { "cmdhelp-createuser",                           "Crée un nouvel utilisateur.\n" + ">createuser [roleid], [userid], [username], [user description], [password]"                                             }
    ,
                                         { "cmdhelp-createrole",                           "Crée un nouveau rôle. \n" + ">createrole [roleid], [rolename], [role description]"                                                                           }
    ,
                                         { "cmdhelp-deleteuser",                           "Supprime un utilisateur. \n" + ">deleteuser [userid]"                                                                                                      }
    ,
                                         { "cmdhelp-deleterole",                           "Supprime un rôle. \n" + ">deleterole [roleid]"                                                                                                            }
    
    ,
                                         { "cmdhelp-copyuser",                             "Copie un utilisateur avec un nouvel identifiant, le nom et la description. \n" + ">copyuser [srcUserId], [newUserId], [newUserName], [newUserDesc]"   }
    ,
                                         { "cmdhelp-copyrole",                             "Copie un rôle avec un nouvel identifiant, le nom et la description. \n" + ">copyrole [srcRoleId], [newRoleId], [newRoleName], [newRoleDesc]"         }
    ,
                                         { "cmdhelp-getuserasjson",                        "Renvoie les données de tous les utilisateurs au format JSON. \n" + ">getuserasjson [userid]"                                        }
    ,
                                         { "cmdhelp-getroleasjson",                        "Renvoie les données d'un rôle au format JSON. \n" + ">getroleasjson [roleid]"                                                            }
    
    ,
                                         { "cmdhelp-assignuser",                           "Ajoute un rôle à un utilisateur. \n" + ">assignuser [userid], [roleid]"                                                                                        }
    ,
                                         { "cmdhelp-unassignuser",                         "Supprime un utilisateur d'un rôle. \n" + ">unassignuser [userid], [roleid]"                                                                                }
    
    ,
                                         { "cmdhelp-addpermission",                        "Ajoute une autorisation à un rôle. \n" + ">addpermission [roleid], [permission-string]"                                                                       }
    ,
                                         { "cmdhelp-removepermission",                     "Supprime l'autorisation d'un rôle. \n" + ">removepermission [roleid], [permission-string]"                                                         }
    
    ,
                                         { "cmdhelp-load",                                 "Les données d'utilisateur et de groupe sont en cour de chargement à partir du disque."                          }
    
    ,
                                         { "InvalidIdException.Default",               "ID Inconnu!"                       }
    ,
                                         { "InvalidIdException.UnknownId",             "ID Inconnu:"                       }
    ,
                                         { "InvalidIdException.DuplicatedId",          "ID Déjà affecté:"                   }
    
    ,
                                         { "IllegalArgumentException.Default",         "Paramètre non autorisé"         }
    ,
                                         { "IllegalArgumentException.RoleSetCantBeEmpty", "Vous devez spécifier au moins un rôle."                                                  }
    ,
                                         { "IllegalArgumentException.CantBeNull", "Le paramètre ne peut pas être null."                                               }
    ,
                                         { "IllegalArgumentException.InvalidPassword", "Mot de passe invalide."                                               }
    ,
                                         { "IllegalArgumentException.InvalidPasswordToShort", "Mot de passe est trop court."                                               }
    ,
                                         { "IllegalArgumentException.InvalidPasswordToLong", "Mot de passe est trop long."                                               }
    ,
                                         { "IllegalArgumentException.InvalidCharsInID", "Caractères non valides dans ID. Les espaces et les caractères spéciaux ne sont pas autorisés."                                               }
    
    ,
                                         { "NoSuchMethodException.Default",            "Méthode inconnue!"               }
    ,
                                         { "NoSuchMethodException.UnknownMethod",      "Méthode inconnue:"               }
    
    ,
                                         { "MembershipException.Default",       "Erreur dans l'appartenance au groupe."                               }
    ,
                                         { "MembershipException.Between",       "Erreur dans l'appartenance au groupe entre:"                         }
    ,
                                         { "MembershipException.CantUnassign",  "L'appartenance au groupe ne peut pas être supprimé."                          }
    
    ,
                                         { "AuthenticationException.Default",          "l'Authentification a échoué"        }
    ,
                                         { "AuthenticationException.RealmIsInactive",  "est inactif."         }
    ,
                                         { "AuthenticationException.RealmIsExpired",   "n'est plus valide."           }
    
    ,
                                         { "CcUser2PersistenceDataException.Default",     "Erreur sur UserManager- Gestion de données."          }
    ,
                                         { "CcUser2PersistenceDataException.Create",     "Erreur l'ors de la création:"          }
    
    ,
                                         { "CcUser2InvalidEncryptionException.Default",   "Erreur lors de chiffrement ou de déchiffrement."          }
    
    ,
                                         { "CcUser2AlreadyInitializedException.Default",   "Cette méthode ne peut être exécutée. Raison: User Manager est déjà initialisé. Exécute la méthode avant le init()."          }
    
    ,
                                         { "CcUser2DataBaseIntegrityException.Default",           "L'intégrité de la base de données n'a pas pu être garanti, il est possible que les données ont été manipulée de l'extérieur. Le système doit être réparé."   }
    
                                                                                                                                                                                                                                                                                                                                          
};

    /**
     * Each call yields a new outer array.
     */
    public Object[][] getContents() {

        // clone copies only the outer array. Replacing a row in the result leaves contents intact,
        // but writing into a row, such as result[0][1] = "x", changes the shared table for later
        // calls. Res_de in the parameter pool returns its table with no copy at all.
        return (Object[][]) contents.clone();
    }

}

/*
 * Supplies the German texts for the parameter maintenance login and editing screens as a
 * key-to-value table for the resource bundle base class. Each row of contents pairs a key with its
 * value. Most values are plain or HTML strings. Keys ending in a number hold message patterns
 * whose placeholders run from {0} up to one less than that number. The two .Component rows hold
 * component factory objects instead of text. getContents hands the table to the base class, which
 * does the lookups.
 */
package de.elbevia.base.parameterpool;

import de.elbevia.base.CcResourceBundle;

import net.brarara.guicontrols.EsComponentFactory;
import net.brarara.util.Html;

public class Res_de extends CcResourceBundle {
  
  /**
   * Folder prefix passed to Html.image below. Static fields initialise in textual order, so this
   * must stay above BAUSTEIN_TIP; otherwise the image would be built from a null path.
   */
  static private String imgPath= "images/";
  
  /**
   * HTML fragment for a hint header: the bulb image from imgPath followed by an enlarged bold
   * "Tip!" label, built once when the class is initialised.
   */
  private static final transient String BAUSTEIN_TIP = 
    Html.image(imgPath,"32-Birne.gif") +
                                       "<font size=\"+1\">"+
                                       "<b>"+
                                       "  Tip!"+
                                       "</b>"+
                                       "</font>";

  
   /**
    * Rows are {key, value}. Patterns use the {n} index syntax of java.text.MessageFormat.
    * LoginInfo_4 therefore expects four arguments: {0} the machine, {1} the directory, {2} the
    * file and {3} a closing paragraph, displayed in the order file, machine, directory. The
    * .Component rows pass 0 for the user field and 1 for the password field to EsComponentFactory,
    * and what those numbers select is decided there. Umlauts sit directly in the source, so the
    * compiler must read the file in the encoding it was saved in.
    */
   static final Object[][] contents= {
   	 { "LoginTitle",                "Parameterpflege: bitte anmelden"                            }
    ,{ "LoginText",                 "Anmeldeinformationen"                                       }
    ,{ "FehlerLogin",               "Benutzer oder Kennwort falsch !"                            }
   
    ,{ "LoginInfo_4",    "<html>" +
    												 "<body style=\"font-family: sans-serif,Arial; font-size: 12pt\">" +
                            "<p>Die Datei <i>{2}</i>" +
                            "<p>auf der Maschine <i>{0}</i>" +
                            "<p>im Verzeichnis <i>{1}</i>" +
                            "<p>soll geladen werden." +
                            "<p>{3}" +
                            "</body>" +
                            "</html>"}

   
    ,{ "UserId"                 ,  "Benutzer"                                                           }
    ,{ "UserId.Component",         new EsComponentFactory(0)                                            }
    ,{ "UserId.ToolTip"  ,         "<html><body><font size=\"-1\"><p><b>Benutzer</b><p>"+
                                                 "Zum Anmelden den Benutzer<p>"+
                                                 "eingeben.</font></body></html>" }
   
    ,{ "Passwort"               ,  "Kennwort"                                                           }
    ,{ "Passwort.Component",       new EsComponentFactory(1)                                            }
    ,{ "Passwort.ToolTip",         "<html><body><font size=\"-1\"><p><b>Kennwort</b><p>"+
    	                                         "Zum Anmelden das Kennwort<p>"+
    	                                         "eingeben. Die Gross/Kleinschreibung<p>"+
    	                                         "ist hierbei zu beachten.</font></body></html>" }
   
    ,{ "PROPERTY_VALUE_ERROR_3"  ,    "(CPP0001)\n"+
                                      "Beim Einlesen eines Property-Wertes ist ein Fehler aufgetreten.\n"+
                                      "Name: <{0}>\n"+
                                      "Wert: <{1}>\n"+
                                      "Fehlertext: <{2}>"                                            }
                                      
    ,{ "VARPOOL_VALUE_ERROR_2"   ,    "(CPP0002)\n"+
                                      "Beim Setzen eines Property-Wertes ist ein Fehler aufgetreten.\n"+
                                      "Name: {0}\n" +
                                      "Fehlertext: {1}"                                              }                                                                          
                      
            
    ,{ "EDIT_ERROR_1",                "(CPP0003)\n"+
                                      "Fehler beim Editieren eines Parameters.\n"+
                                      "Fehlertext: <{0}>"                                            }
                                      
    ,{ "AendernNichtErlaubt",         "Sie haben keine Berechtigung zum Speichern der Daten."        }                                      
    ,{ "AendernNichtErlaubt.Title",   "Daten speichern ..."                                          }     
    
    
    ,{ "Speichern",                   "Speichern"                                                    }
    ,{ "SpeichernAlsTemplate",        "Speichern als Vorlage"                                        }
    ,{ "Template",                    "Vorlage"                                                      } 
    ,{ "TemplateName",                "Vorlagename"                                                  } 
    ,{ "LadenTemplate",               "Vorlage laden"                                                }
    ,{ "RemoveTemplate",              "Vorlage löschen"                                              }

    ,{ "Aendern",                     "Ändern"                                                       }
    
    ,{ "Hinzufuegen",                 "Hinzufügen"                                                   }
    ,{ "AlleAuswaehlen",              "Alle auswählen"                                               }
    ,{ "LoadError",                   "Beim Einlesen der Daten ist ein Fehler aufgetreten."          }
    
   };
   
  //
  // Overwrite the standard method getContents()
  //
  public Object[][] getContents() {
    // Returns the static table itself rather than a copy, so every call sees the same array.
    return contents;
  }

}

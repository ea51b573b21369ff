/*
 * Holds the texts of the net.brarara.util classes as key/text pairs; GenMsg loads this bundle by
 * name and passes each text through MessageFormat.
 */
package net.brarara.util;

import de.elbevia.base.CcResourceBundle;

/**
 * Texts of the net.brarara.util classes.
 */
public class Res extends CcResourceBundle {

  /**
   * Each row is {key, text}. The HELP texts pad the command to one column so the lines align;
   * InvalidTime fills {0} three times from its single argument, and the _0 suffix marks a message
   * with no arguments.
   */
  static final Object[][] contents = {
     { "Ok",               "OK" }
    ,{ "HELP EXIT",        "EXIT               - end the program" }
    ,{ "HELP SYSPROPS",    "SYSPROPS           - list the system properties (SETSYSPROP key=value, REMOVESYSPROP key to change them)" }
    ,{ "HELP GC",          "GC                 - run the garbage collector and show the memory before and after" }
    ,{ "HELP LOGFILE",     "LOGFILE [file]     - write the log to file; without file the log file is closed" }
    ,{ "HELP MONITOR",     "MONITOR            - open the log monitor window" }
    ,{ "HELP TRACE",       "TRACE [level]      - show or set the trace level (off, error, warning, info, debug or 0-4)" }
    ,{ "HELP THREADDUMP",  "THREADDUMP         - write the stack of every thread to the log" }
    ,{ "InvalidTime",      "Invalid time. Expected {0} or {0};minutes;{0}" }
    ,{ "RMI_REGISTRY_NOT_STARTED_0", "The RMI registry is not running, the server cannot be reached remotely." }
  };

  @Override
  public Object[][] getContents() {
    return contents;
  }

}

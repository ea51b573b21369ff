package de.elbevia.ccuser2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

/**
 * Runs a console command of the user management. The first word names the verb, the rest is passed
 * to the public method doCmd_&lt;verb&gt;(String) of the model, e.g. "assignuser bob, admins".
 */
public class CcUser2UserCmd {

    /**
     * The class has no state, so one shared instance serves every model.
     */
    private static final CcUser2UserCmd instance = new CcUser2UserCmd();

    public static CcUser2UserCmd getInstance() {

        return instance;
    }

    /**
     * Throws the exception of the command method itself rather than the reflection wrapper.
     */
    public void executeCmd( CcUser2ManagerModel model, String cmd ) throws Throwable {

        String line = (cmd == null) ? "" : cmd.trim();
        int i = line.indexOf(' ');
        String verb = (i < 0) ? line : line.substring(0, i);
        // "assignuser bob, admins" gives verb "assignuser" and args "bob, admins". A line without
        // a blank gives args "".
        String args = (i < 0) ? "" : line.substring(i + 1).trim();
        if( verb.length() == 0 ) {
            throw new NoSuchMethodException(ResourceBundle.getBundle("de.elbevia.ccuser2.Res")
                                                          .getString("NoSuchMethodException.Default"));
        }
        Method m;
        try {
            // The verb is lower-cased, so "AssignUser" finds doCmd_assignuser. getMethod sees only
            // public methods, inherited ones included.
            m = model.getClass().getMethod("doCmd_" + verb.toLowerCase(), String.class);
        } catch( NoSuchMethodException e ) {
            throw new NoSuchMethodException(ResourceBundle.getBundle("de.elbevia.ccuser2.Res")
                                                          .getString("NoSuchMethodException.UnknownMethod") + " " + verb);
        }
        try {
            m.invoke(model, args);
        } catch( InvocationTargetException e ) {
            // Unwraps the exception so callers see the cause thrown by the doCmd_ method.
            throw e.getCause();
        }
    }

}

/*
 * Starts PicApport without its GUI. It records this class as the main class and defaults
 * memory.useUnsafe to false when it is not given. It then appends -pgui.enabled=false as the last
 * argument.
 */
package de.elbevia.picapport;

import java.util.Arrays;

@SuppressWarnings("UtilityClass")
public class PicApportHeadless extends PicApport {

    public static void main(String[] args) {
        PicApport.PICAPPORT_MAIN_CLASS = "de.elbevia.picapport.PicApportHeadless";
        if (System.getProperty("memory.useUnsafe") == null) {
            System.setProperty("memory.useUnsafe", "false");
            System.out.println("PicApport headless set default option -Dmemory.useUnsafe=false");
        }

        String[] args2 = Arrays.copyOf(args, args.length + 1);
        args2[ args.length] = "-pgui.enabled=false";
        PicApport.main(args2);
    }
}

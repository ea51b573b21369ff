/*
 * Contract for a handler that parses a command word and its remaining tokens and returns a
 * boolean.
 */
package net.brarara.util;

import java.util.StringTokenizer;

public interface GenCommandHandler {
    public boolean parseCommand(String command, StringTokenizer tok);
}

/*
 * Acts as a one-shot client for the command socket: it connects to the RMI host on
 * DefaultCommandThreadPort (default 55333), writes a single line of the form host;arguments and
 * exits. The receiving side drops the part before the first semicolon and runs the rest as a
 * macro.
 */
package net.brarara.util;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class GenCommandSender {

  /**
   * Sends the arguments, joined by blanks, as one command to the command port of the RMI host.
   * @param args String[]
   */
  public static void main(String[] args) {

    Socket ss = null;
    try {
      String sHost = RmiUtilLoader.getRmiHost();
      int iPort = new GenProperties(System.getProperties()).getOptionalInt("DefaultCommandThreadPort", 55333);

      if (GenLog.isTracelevel(3)) {
        GenLog.dumpInfoMessage("GenCommandSender.main: try to connect to " + sHost + ":" + iPort);
      }
      ss = new Socket(sHost, iPort);

      if (GenLog.isTracelevel(3)) {
        GenLog.dumpInfoMessage("GenCommandSender.main: write data...");
      }

      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ss.getOutputStream()));

      // Example: args {"RUN","x"} produce the normalized host, then ";RUN x" after the trailing
      // blank is trimmed.
      StringBuffer sb = new StringBuffer(StringUtil.normalize(sHost, 'I') + ";");
      for (int i = 0; i < args.length; i++) {
        sb.append(args[i]).append(" ");
      }
      bw.write(sb.toString().trim());
      bw.newLine();
      // Closing the writer flushes the line and also closes the socket's output stream.
      bw.close();

      if (GenLog.isTracelevel(3)) {
        GenLog.dumpInfoMessage("GenCommandSender.main: command successful send.");
      }

    }
    catch (Throwable t) {
      GenLog.dumpException(t);
    }
    finally {
      if (ss != null) {
        try {
          ss.close();
        }
        catch (Exception ex2) {
          GenLog.dumpException(ex2);
        }
        ss = null;
      }
    }
    // The exit status is 0 even when sending failed; failures show only in the log.
    System.exit(0);
  }
}

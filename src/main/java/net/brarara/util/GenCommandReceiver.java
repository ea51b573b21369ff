/*
 * Runs a console command loop through a CommandHandler and, when a system property is set, a
 * background thread that takes commands over a TCP socket. Each connection delivers one line. The
 * part before the first semicolon is dropped, and the rest is passed to the same handler's
 * runMacro on its own thread. The handler tries RESTART and VERSION first, then an optional
 * GenCommandHandler set via setCommandHandler, then its base class. shutdown() interrupts the
 * socket thread and waits up to 30 seconds for it to end.
 */
package net.brarara.util;

import de.elbevia.base.CcShutdownEnabled;
import de.elbevia.base.CcShutdownHook;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

public class GenCommandReceiver implements CcShutdownEnabled {

  /**
   * Optional local address from the BindAddress system property; null makes the server socket bind
   * to all local addresses.
   */
  private static String BIND_ADDRESS = null;

  static {
    try {
      BIND_ADDRESS = System.getProperty("BindAddress");
    }
    catch (Throwable t) {
      // If the property cannot be read, fall back to binding all addresses.
      BIND_ADDRESS = null;
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(t);
      }
    }
  }

  /**
   * Socket loop; it is only started by runCommandHandler when the activating property is present.
   */
  private final Runnable runnableCmdThread;
  private final CommandHandler ch;
  private CcShutdownHook shutdownHook = null;
  private Thread commandThread = null;
  /**
   * Optional extra parser consulted by parseCommand before the base handler; it should be set
   * before commands arrive.
   */
  private GenCommandHandler commandHandler = null;

  public GenCommandReceiver() {
    ch = GenCommandReceiver.createCommandHandler("GenCommandReceiver", this);
    // The hook is registered at construction and stays registered until finalize removes it.
    shutdownHook = new CcShutdownHook(this);
    Runtime.getRuntime().addShutdownHook(shutdownHook);

    runnableCmdThread = new Runnable() {

      @Override
      public void run() {
        // Each outer pass opens a fresh server socket, serves at most one client and closes both
        // sockets again.
        while (!Thread.currentThread().isInterrupted()) {
          ServerSocket serverSocket = null;
          Socket clientSocket = null;

          try {
            // The port is re-read on every pass: the default is 55333, any negative value disables
            // the thread, and zero lets the system choose a port.
            int iPort = new GenProperties(System.getProperties()).getOptionalInt("DefaultCommandThreadPort", 55333);
            if (iPort >= 0) {
              try {
                if (BIND_ADDRESS == null) {
                  serverSocket = new ServerSocket(iPort);
                }
                else {
                  // 50 is the backlog of pending connections.
                  serverSocket = new ServerSocket(iPort, 50, InetAddress.getByName(BIND_ADDRESS));
                }

                if (GenLog.isTracelevel(3)) {
                  GenLog.dumpInfoMessage("ServerSocket for runnableCmdThread created: " + serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort());
                }
              }
              catch (Exception ex) {
                GenLog.dumpErrorMessage("!!!!!!!!!!!!!!!!!!!!!! COULD NOT CREATE SERVER SOCKET FOR COMMANDTHREAD !!!!!!!!!!!!!!!!!!!!!!!!!!");
                GenLog.dumpErrorMessage("CommandThread terminates!");
                GenLog.dumpException(ex);
                // A failed bind ends the thread for good instead of retrying.
                break;
              }

              // The 5 second accept timeout lets the inner loop notice an interrupt at least every
              // five seconds.
              serverSocket.setSoTimeout(5000);

              if (GenLog.isTracelevel(3)) {
                GenLog.dumpInfoMessage("GenCommandReceiver.CommandThread wait for client...");
              }

              while (!Thread.currentThread().isInterrupted()) {
                try {
                  clientSocket = serverSocket.accept();
                  break;
                }
                catch (SocketTimeoutException ex) {
                }
              }
              // An interrupt while waiting leaves clientSocket null, so the thread stops before
              // using it.
              if (Thread.currentThread().isInterrupted()) {
                break;
              }

              String hostAddr = clientSocket.getInetAddress().getHostAddress();
              if (GenLog.isTracelevel(3)) {
                GenLog.dumpInfoMessage("GenCommandReceiver.CommandThread connected to :" + hostAddr + ":" + clientSocket.getPort());
              }

              BufferedReader reader = null;
              try {
                reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

                String inputline = reader.readLine();
                // A null line, meaning the client closed without sending, is ignored.
                if (inputline != null && inputline.startsWith(StringUtil.normalize(inputline, 'I'))) {
                  // Example: "host;RUN a;b" gives the tokens host, "RUN a" and "b"; the first is
                  // skipped and the rest are joined without separators into "RUN ab". A line with
                  // no ';' yields an empty command. An empty line makes nextToken throw, which is
                  // logged by the outer catch.
                  StringTokenizer st = new StringTokenizer(inputline, ";", false);
                  st.nextToken(); //IGNORE HOSTADDRESS
                  String cmd = "";
                  while (st.hasMoreTokens()) {
                    cmd += st.nextToken();
                  }

                  if (GenLog.isTracelevel(3)) {
                    GenLog.dumpInfoMessage("GenCommandReceiver.CommandThread: cmd=" + cmd);
                  }

                  final String finalString = cmd;
                  // NEUER THREAD FÜR KOMMANDO-AUSFÜHRUNG
                  new Thread(new Runnable() {

                    public void run() {
                      try {
                        ch.runMacro(finalString);
                      }
                      catch (Throwable t1) {
                        //IGNORE
                      }
                    }
                  }).start();
                  // An interrupt during this pause ends the thread through the
                  // InterruptedException catch below.
                  Thread.sleep(10);

                  if (GenLog.isTracelevel(3)) {
                    GenLog.dumpInfoMessage("GenCommandReceiver.CommandThread: cmd started.");
                  }

                }
              }
              finally {
                try {
                  if (reader != null) {
                    reader.close();
                  }
                  reader = null;
                }
                catch (Exception ex2) {
                  GenLog.dumpException(ex2);
                  reader = null;
                }
              }
            }
            else {
              GenLog.dumpFormattedMessage("GenCommandReceiver: CommandThread disabled!");
              break;
            }
          }
          catch (InterruptedException ex1) {
            break;
          }
          catch (Throwable t) {
            // Any other failure is logged, and the loop retries with a new server socket.
            GenLog.dumpException(t);
          }
          finally {
            // Both sockets are closed whatever happened, so the port is free for the next pass.
            try {
              if (clientSocket != null) {
                clientSocket.close();
              }
              clientSocket = null;
            }
            catch (Exception ex2) {
              GenLog.dumpException(ex2);
              clientSocket = null;
            }
            try {
              if (serverSocket != null) {
                serverSocket.close();
              }
              serverSocket = null;
            }
            catch (Exception ex2) {
              GenLog.dumpException(ex2);
              serverSocket = null;
            }
          }
        }
        GenLog.dumpFormattedMessage("End of CommandThread.");
      }
    };

  }

  /**
   * Returns this for chaining; call it before runCommandHandler so incoming commands can reach the
   * extra parser.
   */
  public GenCommandReceiver setCommandHandler(GenCommandHandler _commandHandler) {
    this.commandHandler = _commandHandler;
    return this;
  }

  /**
   * The socket thread starts if the activation property has any value; afterwards control passes
   * to ch.handleCommands() on the calling thread.
   */
  public void runCommandHandler() {
    if (System.getProperty("GenCommandReceiver.runCommandHandler.ActivateThreadForPort") != null) {
      commandThread = new Thread(runnableCmdThread, "GenCommandReceiver.RunnableCmdThread");
      commandThread.start();
    }

    ch.handleCommands();
  }

  @Override
  protected synchronized void finalize() throws Throwable {
    try {
      System.out.println("GenCommandReceiver.finalize");
      shutdown();

      if (shutdownHook != null) {
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
        shutdownHook = null;
      }

    }
    catch (Throwable ex) {
      GenLog.dumpExceptionError("GenCommandReceiver.finalize", ex);
    }
    finally {
      super.finalize();
    }
  }

  @Override
  public void shutdown() throws Exception {
    if (commandThread != null) {
      try {
        System.out.println("GenCommandReceiver.shutdown-1");
        commandThread.interrupt();
        commandThread.join(30000);
        System.out.println("GenCommandReceiver.shutdown-2");
      }
      catch (Exception ex) {
        GenLog.dumpException(ex);
      }
      finally {
        commandThread = null;
      }
    }

  }

  /**
   * The receiver is passed in because the handler is created inside the constructor and reads
   * commandHandler only later, at parse time.
   */
  private static CommandHandler createCommandHandler(String _messsage, final GenCommandReceiver genCommandReceiver) {

    return new CommandHandler("GenCommandReceiver " + _messsage, true) {

      @Override
      protected boolean parseCommand(String _arg, StringTokenizer _st) {
        boolean bCheck = false;
        try {

          if (_arg.equalsIgnoreCase("RESTART")) {
            // Ends the JVM with status 99, which starts the registered shutdown hooks.
            System.exit(99);
            bCheck = true;
          }
          else if (_arg.equalsIgnoreCase("VERSION")) {
            GenLog.dumpVersionMessage("Version: 1.0");
            bCheck = true;
          }
          else if (genCommandReceiver.commandHandler != null) {
            bCheck = genCommandReceiver.commandHandler.parseCommand(_arg, _st);
          }
          // Unrecognised commands fall through to the base handler, including when the extra
          // handler returns false.
          if (!bCheck) {
            bCheck = super.parseCommand(_arg, _st);
          }
        }
        catch (Exception ex) {
          // Errors during parsing are logged, and the command is then reported as unhandled unless
          // bCheck was already set.
          GenLog.dumpException(ex, "", false, false);
        }

        return (bCheck);
      }

      @Override
      public void printHelp() {
        GenLog.dumpMessage("");
        super.printHelp();
      }
    };
  }
}

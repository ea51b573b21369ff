package de.elbevia.picapport.gui;

import de.elbevia.picapport.PicApport;
import de.elbevia.picapport.PicApportCmdQueue;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.directoryservices.RootFolder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.brarara.util.GenImage;
import net.brarara.util.GenLog;

/**
 * The program's main window: the photo root folders, the server address, a status line and a
 * crawler line, with a menu for the actions whose targets exist (add a root folder, server
 * configuration, about, hide into the tray, exit) and a tray icon where the system has a tray.
 * PicApport calls it from the command-queue thread, so every change is handed to the Swing event
 * thread.
 */
public class PicApportGui {

	private static final transient ResourceBundle	res	= ResourceBundle
			.getBundle("de.elbevia.picapport.Res");

	private final PicApportProperties				props;
	/**
	 * Not final, because showAbout clears it after a failed JavaFX start so that JavaFX is not
	 * tried again.
	 */
	private boolean									javaFxAvailable;

	private JFrame									frame;
	private final DefaultListModel<RootEntry>		rootModel	= new DefaultListModel<RootEntry>();
	private final JLabel							serverLine	= new JLabel(" ");
	private final JLabel							statusLine	= new JLabel(" ");
	private final JLabel							crawlerLine	= new JLabel(" ");
	/**
	 * The label's default colour, taken before any message recolours the line;
	 * statusMessage(String) sets it back after a red error line.
	 */
	private final Color								statusColor	= statusLine.getForeground();
	private TrayIcon								trayIcon;

	/** One line of the root folder list; removeRoot finds it by its id. */
	private static final class RootEntry {
		final String	id;
		final String	path;

		RootEntry(String id, String path) {
			this.id = id;
			this.path = path;
		}

		@Override
		public String toString() {
			return id + " - " + path;
		}
	}

	public PicApportGui(PicApport picApport, PicApportProperties props,
			boolean javaFxAvailable) {
		this.props = props;
		this.javaFxAvailable = javaFxAvailable;
	}

	public void init(final RootFolder[] roots) throws Exception {
		// Waits until the frame exists. Later calls such as hideIntoTray and restoreFromTray use
		// frame, so they must not run before it is set.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				createFrame(roots);
			}
		});
	}

	private void createFrame(RootFolder[] roots) {
		frame = new JFrame(res.getString("GUI-Title"));
		// The close button does not close the window itself; windowClosing chooses between hiding
		// into the tray and exiting.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (props.isGuiHideInTray()) {
					hideIntoTray();
				} else {
					PicApportCmdQueue.executeCommand("exit");
				}
			}
		});
		ImageIcon appIcon = GenImage.iconFactory(res.getString("ActionAbout.Icon"));
		if (appIcon != null) {
			frame.setIconImage(appIcon.getImage());
		}

		JMenu file = new JMenu(res.getString("MenuDatei"));
		// The mnemonic is the first character of the resource text, so an empty text throws here.
		file.setMnemonic(res.getString("MenuDatei.Mnemonic").charAt(0));
		file.add(action("ActionAddNewRoot", new Runnable() {
			@Override
			public void run() {
				chooseNewRoot();
			}
		}));
		file.add(action("ActionConfigServer", new Runnable() {
			@Override
			public void run() {
				serverConfig("");
			}
		}));
		file.addSeparator();
		file.add(action("ActionHideApp", new Runnable() {
			@Override
			public void run() {
				hideIntoTray();
			}
		}));
		file.add(action("ActionExitApp", new Runnable() {
			@Override
			public void run() {
				PicApportCmdQueue.executeCommand("exit");
			}
		}));
		JMenu help = new JMenu(res.getString("MenuHilfe"));
		help.setMnemonic(res.getString("MenuHilfe.Mnemonic").charAt(0));
		help.add(action("ActionAbout", new Runnable() {
			@Override
			public void run() {
				showAbout();
			}
		}));
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(file);
		menuBar.add(help);
		frame.setJMenuBar(menuBar);

		for (RootFolder root : roots) {
			rootModel.addElement(new RootEntry(root.getId(), root.getFolder().getPath()));
		}
		JPanel lines = new JPanel(new GridLayout(0, 1));
		lines.add(serverLine);
		lines.add(statusLine);
		lines.add(crawlerLine);
		frame.getContentPane().add(new JScrollPane(new JList<RootEntry>(rootModel)),
				BorderLayout.CENTER);
		frame.getContentPane().add(lines, BorderLayout.SOUTH);
		showServerAddress();
		frame.setSize(600, 400);
		frame.setLocationRelativeTo(null);

		// Done before the frame is shown; hideIntoTray uses trayIcon to choose between hiding the
		// window and minimising it.
		createTrayIcon(appIcon);
		frame.setVisible(true);
	}

	/**
	 * Builds a menu action from the bundle. The key gives the label; "key.Mnemonic", ".ToolTip",
	 * ".Accelerator" and ".Icon" are optional. An Accelerator entry must be a KeyStroke object,
	 * because a string there fails the cast.
	 */
	private Action action(String key, final Runnable target) {
		Action a = new AbstractAction(res.getString(key)) {
			@Override
			public void actionPerformed(ActionEvent e) {
				target.run();
			}
		};
		a.putValue(Action.ACTION_COMMAND_KEY, key);
		if (res.containsKey(key + ".Mnemonic")) {
			// MNEMONIC_KEY takes an Integer key code, not a character, so the first character is
			// mapped to its key code.
			a.putValue(Action.MNEMONIC_KEY,
					(int) KeyEvent.getExtendedKeyCodeForChar(res.getString(key + ".Mnemonic").charAt(0)));
		}
		if (res.containsKey(key + ".ToolTip")) {
			a.putValue(Action.SHORT_DESCRIPTION, res.getString(key + ".ToolTip"));
		}
		if (res.containsKey(key + ".Accelerator")) {
			a.putValue(Action.ACCELERATOR_KEY, (KeyStroke) res.getObject(key + ".Accelerator"));
		}
		if (res.containsKey(key + ".Icon")) {
			a.putValue(Action.SMALL_ICON, GenImage.iconFactory(res.getString(key + ".Icon")));
		}
		return a;
	}

	/**
	 * Where the system has no tray (as under Xvfb) the window is minimised instead.
	 */
	private void createTrayIcon(ImageIcon icon) {
		// With no tray or no icon, trayIcon stays null and hideIntoTray minimises the window
		// instead.
		if (!SystemTray.isSupported() || icon == null) {
			return;
		}
		try {
			Image image = icon.getImage();
			trayIcon = new TrayIcon(image, res.getString("TrayTooltip"));
			trayIcon.setImageAutoSize(true);
			trayIcon.addActionListener(e -> restoreFromTray());
			SystemTray.getSystemTray().add(trayIcon);
		} catch (Exception e) {
			// Reset so that hideIntoTray does not hide the window when no tray icon can bring it
			// back.
			trayIcon = null;
			GenLog.dumpExceptionError("PicApportGui.createTrayIcon", e);
		}
	}

	private void showServerAddress() {
		serverLine.setText(props.getServerProtocol() + "://localhost:"
				+ props.getServerPort() + props.getServerContextPath());
	}

	/**
	 * Asks for a folder and a unique name for it (the folder's name is offered); the addroot
	 * command does the rest. The name may hold no comma, as the command separates name and path
	 * with one.
	 */
	private void chooseNewRoot() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(res.getString("ActionAddNewRoot"));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File dir = chooser.getSelectedFile();
		Object name = JOptionPane.showInputDialog(frame, res.getString("MsgNewRoot"),
				res.getString("ActionAddNewRoot"), JOptionPane.QUESTION_MESSAGE, null, null,
				RootFolder.normalizeID(dir.getName()));
		// Cancel gives null and a blank name adds nothing. The name is normalised again because
		// the user may have edited the offered one.
		if (name != null && name.toString().trim().length() > 0) {
			PicApportCmdQueue.executeCommand("addroot "
					+ RootFolder.normalizeID(name.toString().trim()) + ","
					+ dir.getAbsolutePath());
		}
	}

	/**
	 * The JavaFX scene when JavaFX is there; the Swing panel when it is not, or when JavaFX cannot
	 * start (its classes may be there without the native libraries it needs); then it is not
	 * tried again, as a failed start leaves JavaFX half initialised.
	 */
	private void showAbout() {
		PicApportJDialog d = new PicApportJDialog(frame, res.getString("TitleViewAbout"), false, true);
		JPanel content = null;
		if (javaFxAvailable) {
			try {
				content = AboutFx.createPanel();
			} catch (Exception | LinkageError e) {
				javaFxAvailable = false;
				GenLog.dumpExceptionError("PicApportGui.showAbout", e);
			}
		}
		d.setContentPane(content != null ? content : new PanelAboutPicapport());
		d.pack();
		d.setLocationRelativeTo(frame);
		d.setVisible(true);
	}

	/**
	 * On the event thread the work runs at once, in call order. From any other thread it is
	 * queued, and queued calls run in the order they were made.
	 */
	private static void edt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	public void statusMessage(final String message) {
		statusMessage(message, statusColor);
	}

	public void statusMessage(final String message, final Color color) {
		edt(new Runnable() {
			@Override
			public void run() {
				statusLine.setForeground(color);
				statusLine.setText(message);
			}
		});
	}

	public void statusMessageCrawler(final String message) {
		edt(new Runnable() {
			@Override
			public void run() {
				crawlerLine.setText(message);
			}
		});
	}

	public void statusMessageError(Exception ex) {
		// For example "IOException: disk full" in red. A null message shows as "IOException:
		// null".
		statusMessage(ex.getClass().getSimpleName() + ": " + ex.getMessage(), Color.RED);
	}

	/**
	 * Opens the server configuration in a modal dialog, wired as PanelPortDialog.main does. In
	 * "ERROR" mode (after a failed server start) it shows the error texts, and PanelPortDialog
	 * keeps the window open until the user confirms.
	 */
	public void serverConfig(final String mode) {
		edt(new Runnable() {
			@Override
			public void run() {
				boolean error = "ERROR".equals(mode);
				PicApportJDialog d = new PicApportJDialog(null,
						res.getString("TitleViewConfigServer"), true, false);
				final PanelPortDialog ppd = new PanelPortDialog(d, frame,
						res.getString(error ? "TitleViewConfigServerError" : "TitleViewConfigServer"),
						res.getString(error ? "TextViewConfigServerError" : "TextViewConfigServer"),
						props, mode);
				d.getContentPane().add(ppd);
				d.setSize(ppd.getPreferredSize());
				// Closing goes through ppd.close(mode) instead of disposing directly, so in
				// "ERROR" mode the dialog can stay open.
				d.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				d.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent we) {
						ppd.close(mode);
					}
				});
				d.setLocationRelativeTo(frame);
				d.setVisible(true);
			}
		});
	}

	public void addRoot(final String id, final String path) {
		edt(new Runnable() {
			@Override
			public void run() {
				rootModel.addElement(new RootEntry(id, path));
			}
		});
	}

	public void removeRoot(final String id) {
		edt(new Runnable() {
			@Override
			public void run() {
				// Walks backwards so that a removal does not shift entries still to be checked;
				// every entry with the id is removed.
				for (int i = rootModel.size() - 1; i >= 0; i--) {
					if (rootModel.get(i).id.equals(id)) {
						rootModel.remove(i);
					}
				}
			}
		});
	}

	public void restoreFromTray() {
		edt(new Runnable() {
			@Override
			public void run() {
				// setVisible undoes a hide into the tray and NORMAL undoes a minimise; both are
				// needed because either may have hidden the window.
				frame.setVisible(true);
				frame.setExtendedState(Frame.NORMAL);
				frame.toFront();
			}
		});
	}

	public void hideIntoTray() {
		edt(new Runnable() {
			@Override
			public void run() {
				if (trayIcon != null) {
					frame.setVisible(false);
				} else {
					frame.setExtendedState(Frame.ICONIFIED);
				}
			}
		});
	}

	public void updateProperties() {
		edt(new Runnable() {
			@Override
			public void run() {
				showServerAddress();
			}
		});
	}

	public void terminate() {
		edt(new Runnable() {
			@Override
			public void run() {
				if (trayIcon != null) {
					// The icon is taken out of the system tray so that none is left behind after
					// the program ends.
					SystemTray.getSystemTray().remove(trayIcon);
					trayIcon = null;
				}
				// Disposes every frame of the program, not only the main window.
				for (Frame f : Frame.getFrames()) {
					f.dispose();
				}
			}
		});
	}

	/**
	 * The JavaFX about scene in a JFXPanel. Kept in its own class so that the JavaFX classes are
	 * only loaded when JavaFX is there. JavaFX must stay up when the dialog closes, or the scene
	 * could not be shown a second time.
	 */
	private static final class AboutFx {
		static JPanel createPanel() {
			javafx.embed.swing.JFXPanel fxPanel = new javafx.embed.swing.JFXPanel();
			// Creating the JFXPanel starts the JavaFX runtime, which runLater needs.
			javafx.application.Platform.setImplicitExit(false);
			// The scene is built later on the JavaFX thread, so the panel is returned empty. A
			// load error is only logged and leaves the panel empty.
			javafx.application.Platform.runLater(() -> {
				try {
					URL fxml = PicApportGui.class.getResource(
							"fx/aboutPicapport/SceneAboutPicapportRoot.fxml");
					javafx.scene.Parent root = javafx.fxml.FXMLLoader.load(fxml);
					fxPanel.setScene(new javafx.scene.Scene(root));
				} catch (Exception e) {
					GenLog.dumpExceptionError("PicApportGui.AboutFx", e);
				}
			});
			JPanel p = new JPanel(new BorderLayout());
			p.add(fxPanel, BorderLayout.CENTER);
			// A fixed size, because the dialog is packed before the scene exists and the empty
			// panel would otherwise have no size.
			p.setPreferredSize(new java.awt.Dimension(786, 359));
			return p;
		}
	}
}

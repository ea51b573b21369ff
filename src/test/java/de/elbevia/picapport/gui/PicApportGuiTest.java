/*
 * Tests the Swing window against a PicApport subclass that records addroot and exit commands
 * instead of running them. The program is set up once: singletons are cleared, the queue's static
 * stopped flag is reset through reflection, properties are read from a temp home with two root
 * folders and port 8123, the command queue is started, and the system look and feel is set. Each
 * test builds a new PicApportGui through openWindow, calls it from the test thread and reads
 * component state through onEdt. closeWindows disposes every window after each test. Windows and
 * components are found by walking the container tree and polling with time limits.
 */
package de.elbevia.picapport.gui;

import de.elbevia.picapport.TestPhotoHome;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.PicApport;
import de.elbevia.picapport.PicApportCmdQueue;
import de.elbevia.picapport.PicApportFotoListCache;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.PicApportUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.brarara.util.GenImage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's window as PicApport builds and calls it: properties of a temp home folder with two
 * root folders, the command queue running on a PicApport that records the commands the window
 * sends, and the calls coming from a thread other than the Swing event thread. Needs a display
 * (xvfb-run), where there is no system tray.
 */
class PicApportGuiTest {

	/**
	 * The same bundle the window reads its texts from, so expected texts follow the default
	 * locale.
	 */
	private static final ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	/** Records the commands the window queues instead of running them. */
	public static class RecordingPicApport extends PicApport {
		/**
		 * Synchronized, because the commands are added by the thread that runs the command queue
		 * while the test thread reads the list.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		/**
		 * Records only the command string, so the test can compare exactly what the window sent.
		 */
		@Override
		public void doCmd_addroot(String command) {
			calls.add("addroot:" + command);
		}

		@Override
		public void doCmd_exit(String command) {
			calls.add("exit:" + command);
		}
	}

	@TempDir
	static File base;

	private static RecordingPicApport picApport;
	private static PicApportProperties props;
	private static File photos1;
	private static File photos2;

	/**
	 * Replaced by each openWindow call; tests that call gui methods must open the window first.
	 */
	private PicApportGui gui;

	@BeforeAll
	static void setUpProgram() throws Exception {
		// JavaFX 21 needs GTK 3; on Linux the look-and-feel lookup below would otherwise load GTK 2
		// into the process, and JavaFX could not start (the about action then shows the Swing panel).
		if (System.getProperty("jdk.gtk.version") == null) {
			System.setProperty("jdk.gtk.version", "3");
		}
		// Skips the whole class when there is no display; the GTK property above is set before
		// this first graphics call.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		// Clears singletons another test class in the same JVM may have left with its own home.
		clearSingletons();
		// The flag is static, so a stopQueue from an earlier test class in the same JVM would
		// otherwise still be set when the queue is started below.
		Field stopped = PicApportCmdQueue.class.getDeclaredField("stopped");
		stopped.setAccessible(true);
		stopped.set(null, false);

		File home = new File(base, "home");
		photos1 = new File(base, "photos1");
		photos2 = new File(base, "photos2");
		home.mkdirs();
		photos1.mkdirs();
		photos2.mkdirs();

		// As PicApport.init and startGui do.
		picApport = new RecordingPicApport();
		// Registers the recording PicApport as icon loader; tearDownProgram resets it to null.
		GenImage.setExternalIconLoader(picApport);
		props = new PicApportProperties();
		// The port is the number the server line is checked for, and the root ids photos1 and
		// photos2 start the list entries in the form "id - path".
		props.init(home, new File(home, "picapport.properties"), new String[] {
				"-pserver.port=8123",
				"-probot.root.0.id=photos1", "-probot.root.0.path=" + PicApportUtil.getAbsolutePath(photos1),
				"-probot.root.1.id=photos2", "-probot.root.1.path=" + PicApportUtil.getAbsolutePath(photos2) });
		// Started before any window exists, so commands the window queues reach the recording
		// PicApport.
		new PicApportCmdQueue().start(picApport);
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// PicApport goes on with the default look and feel as well.
		}
	}

	@AfterAll
	static void tearDownProgram() throws Exception {
		// picApport is null when the display assumption skipped the setup, and then there is
		// nothing to stop.
		if (picApport != null) {
			PicApportCmdQueue.stopQueue();
			GenImage.setExternalIconLoader(null);
			clearSingletons();
		}
	}

	@AfterEach
	void closeWindows() throws Exception {
		// Every window, dialogs included, is disposed, so the next test's search for showing
		// windows cannot find one left from this test.
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}

	@Test
	void windowShowsRootFoldersAndTheStatusLinesSentFromOtherThreads() throws Exception {
		JFrame frame = openWindow(false);

		assertEquals(res.getString("GUI-Title"), frame.getTitle());
		// One entry per root, "id - path", in the order of the root numbers.
		assertEquals(List.of("photos1 - " + photos1.getPath(), "photos2 - " + photos2.getPath()), rootList(frame));
		assertNotNull(label(frame, "http://localhost:8123"), "server line");

		gui.statusMessage(res.getString("Status.ShutdownInProgress"), Color.RED);
		gui.statusMessageCrawler("Crawling photos1");
		JLabel status = onEdt(() -> label(frame, res.getString("Status.ShutdownInProgress")));
		assertNotNull(status, "coloured status");
		assertEquals(Color.RED, status.getForeground());
		// The crawler line is a label of its own; the coloured status label keeps its text.
		assertNotNull(onEdt(() -> label(frame, "Crawling photos1")), "crawler line");

		// A plain message is no longer red.
		gui.statusMessage(res.getString("Status.Started"));
		assertEquals(res.getString("Status.Started"), onEdt(() -> status.getText()));
		// statusMessage without a colour no longer shows the red of the earlier message.
		assertFalse(Color.RED.equals(onEdt(() -> status.getForeground())));
	}

	@Test
	void addRootAndRemoveRootChangeTheList() throws Exception {
		JFrame frame = openWindow(false);

		// The new entry goes to the end of the list; removeRoot with id photos1 then drops only
		// the original entry, so "photos1 - old - /old" stays.
		gui.addRoot("photos1 - old", "/old");
		gui.removeRoot("photos1");

		assertEquals(List.of("photos2 - " + photos2.getPath(), "photos1 - old - /old"), rootList(frame));
	}

	@Test
	void addRootActionQueuesAnAddrootCommandWithTheChosenFolderAndName() throws Exception {
		JFrame frame = openWindow(false);
		File chosen = new File(base, "summer");
		chosen.mkdirs();

		click(frame, "ActionAddNewRoot");
		Window chooserWindow = awaitWindow(JFileChooser.class);
		onEdt(() -> {
			// Choosing the folder and approving it as the user's OK click does; the chooser then
			// leads to the name prompt.
			JFileChooser chooser = find(chooserWindow, JFileChooser.class, c -> true);
			chooser.setSelectedFile(chosen);
			chooser.approveSelection();
			return null;
		});
		Window nameWindow = awaitWindow(JOptionPane.class);
		onEdt(() -> {
			assertNotNull(find(nameWindow, JLabel.class, l -> res.getString("MsgNewRoot").equals(l.getText())));
			JTextField name = find(nameWindow, JTextField.class, t -> true);
			// The name field is prefilled with the chosen folder's name.
			assertEquals("summer", name.getText());
			// The command separates name and path with a comma.
			name.setText("Summer, 2020");
			find(nameWindow, JButton.class, b -> UIManager.getString("OptionPane.okButtonText").equals(b.getText())).doClick();
			return null;
		});

		awaitCalls(1);
		// The comma in the name arrives as "-", so "Summer, 2020" becomes "Summer- 2020", followed
		// by a comma and the absolute path of the folder.
		assertEquals(List.of("addroot:Summer- 2020," + chosen.getAbsolutePath()), picApport.calls);
	}

	@Test
	void configServerActionOpensTheServerConfigDialog() throws Exception {
		JFrame frame = openWindow(false);

		click(frame, "ActionConfigServer");
		// The window holding the PanelPortDialog is cast to JDialog to check its modality.
		JDialog dialog = (JDialog) awaitWindow(PanelPortDialog.class);

		assertNotNull(onEdt(() -> label(dialog, res.getString("TitleViewConfigServer"))));
		assertTrue(dialog.isModal());
		closeWindow(dialog);
		// In normal mode a window-closing event closes the dialog.
		assertFalse(onEdt(() -> dialog.isDisplayable()), "closed");
	}

	@Test
	void serverConfigInErrorModeShowsTheErrorTitleAndStaysOpen() throws Exception {
		openWindow(false);

		gui.serverConfig("ERROR");
		JDialog dialog = (JDialog) awaitWindow(PanelPortDialog.class);

		assertNotNull(onEdt(() -> label(dialog, res.getString("TitleViewConfigServerError"))));
		assertTrue(dialog.isModal());
		closeWindow(dialog);
		// In error mode the same closing event leaves the dialog showing.
		assertTrue(onEdt(() -> dialog.isShowing()), "only the warning dialog lets the user leave");
	}

	@Test
	void aboutActionOpensTheAboutPanel() throws Exception {
		JFrame frame = openWindow(false);

		click(frame, "ActionAbout");
		JDialog dialog = (JDialog) awaitWindow(PanelAboutPicapport.class);

		assertEquals(res.getString("TitleViewAbout"), dialog.getTitle());
	}

	@Test
	void aboutActionShowsTheJavaFxSceneWhenJavaFxIsThere() throws Exception {
		JFrame frame = openWindow(true);

		click(frame, "ActionAbout");
		// Waits for whichever the dialog shows, the JavaFX panel or the Swing about panel.
		Window dialog = awaitWindow(javafx.embed.swing.JFXPanel.class, PanelAboutPicapport.class);
		// When the Swing panel is found, JavaFX did not start and the test is skipped instead of
		// failing.
		Assumptions.assumeTrue(onEdt(() -> find(dialog, PanelAboutPicapport.class, p -> true)) == null,
				"JavaFX cannot start here (it needs GTK 3); the Swing about panel is shown instead");
		assertEquals(PicApport.getVersionStringForAbout(), fxVersionLabel(dialog));

		// JavaFX stays up when the dialog closes: the scene shows again.
		onEdt(() -> {
			dialog.dispose();
			return null;
		});
		click(frame, "ActionAbout");
		assertEquals(PicApport.getVersionStringForAbout(), fxVersionLabel(awaitWindow(javafx.embed.swing.JFXPanel.class)));
	}

	/** The text of the about scene's version label, once the scene is loaded. */
	private static String fxVersionLabel(Window dialog) throws Exception {
		// Polls up to 10 seconds for the scene; the label is then read on the JavaFX thread
		// through Platform.runLater, where JavaFX nodes are accessed, and the result is awaited
		// for up to 10 seconds.
		javafx.embed.swing.JFXPanel fxPanel = onEdt(() -> find(dialog, javafx.embed.swing.JFXPanel.class, p -> true));
		long end = System.currentTimeMillis() + 10000;
		while (fxPanel.getScene() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertNotNull(fxPanel.getScene(), "scene loaded");
		CompletableFuture<String> version = new CompletableFuture<String>();
		javafx.application.Platform.runLater(() -> version.complete(
				((javafx.scene.control.Label) fxPanel.getScene().lookup("#lVersionTop")).getText()));
		return version.get(10, TimeUnit.SECONDS);
	}

	@Test
	void hideMinimisesWithoutTrayAndRestoreBringsTheWindowBack() throws Exception {
		// Runs only where no system tray exists, where hiding the window minimises it.
		Assumptions.assumeFalse(SystemTray.isSupported(), "the system has a tray");
		JFrame frame = openWindow(false);

		click(frame, "ActionHideApp");
		assertEquals(Frame.ICONIFIED, onEdt(() -> frame.getExtendedState()));
		assertTrue(onEdt(() -> frame.isVisible()), "a minimised window stays reachable");

		// Called from the test thread, as PicApport calls it.
		gui.restoreFromTray();
		assertEquals(Frame.NORMAL, onEdt(() -> frame.getExtendedState()));
		assertTrue(onEdt(() -> frame.isShowing()));
	}

	@Test
	void dbOpenAnimationShowsAndGoesAway() throws Exception {
		PanelDbOpenAnimation.createPanelAsync();
		// The animation is found as the showing window holding a JProgressBar.
		Window animation = awaitWindow(JProgressBar.class);
		assertTrue(animation instanceof JWindow);
		assertNotNull(onEdt(() -> label(animation, res.getString("Status.StartDatabase"))));

		PanelDbOpenAnimation.destroyPanelAsync();
		assertFalse(onEdt(() -> animation.isDisplayable()));

		// The database opened before the animation showed: nothing stays behind.
		PanelDbOpenAnimation.createPanelAsync();
		PanelDbOpenAnimation.destroyPanelAsync();
		assertEquals(null, onEdt(() -> showingWindowWith(JProgressBar.class)));
	}

	@Test
	void terminateClosesTheWindow() throws Exception {
		JFrame frame = openWindow(false);

		gui.terminate();

		assertFalse(onEdt(() -> frame.isDisplayable()));
	}

	private JFrame openWindow(boolean javaFxAvailable) throws Exception {
		gui = new PicApportGui(picApport, props, javaFxAvailable);
		gui.init(props.getRoots());
		// The main window is the showing window that holds a JList, the root list.
		JFrame frame = (JFrame) onEdt(() -> showingWindowWith(JList.class));
		assertNotNull(frame, "window open");
		return frame;
	}

	private static List<String> rootList(JFrame frame) throws Exception {
		return onEdt(() -> {
			// The first JList in the frame is the root list.
			ListModel<?> model = find(frame, JList.class, l -> true).getModel();
			List<String> entries = new ArrayList<String>();
			for (int i = 0; i < model.getSize(); i++) {
				entries.add(model.getElementAt(i).toString());
			}
			return entries;
		});
	}

	/** Runs the menu item of the action the way a user's click does (it may open a modal dialog). */
	private static void click(JFrame frame, String actionKey) throws Exception {
		JMenuItem item = onEdt(() -> {
			for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
				JMenu menu = frame.getJMenuBar().getMenu(m);
				for (int i = 0; i < menu.getItemCount(); i++) {
					// The null check skips items for which getItem returns null, such as
					// separators.
					if (menu.getItem(i) != null && actionKey.equals(menu.getItem(i).getActionCommand())) {
						return menu.getItem(i);
					}
				}
			}
			return null;
		});
		assertNotNull(item, actionKey);
		// invokeLater instead of invokeAndWait: an action that opens a modal dialog would keep
		// invokeAndWait from returning. The empty onEdt call returns once the posted click has run
		// or its dialog's own event loop is serving events.
		SwingUtilities.invokeLater(item::doClick);
		onEdt(() -> null);
	}

	private static void closeWindow(Window w) throws Exception {
		onEdt(() -> {
			// Sent as the window's close button would, so the dialog's own close handling decides
			// whether it closes.
			w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			return null;
		});
	}

	@SafeVarargs
	private static Window awaitWindow(Class<? extends Component>... content) throws Exception {
		// Polls every 50 ms for at most 10 seconds; the failure message names the first type asked
		// for.
		long end = System.currentTimeMillis() + 10000;
		Window w;
		while ((w = onEdt(() -> showingWindowWith(content))) == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertNotNull(w, "window with " + content[0].getSimpleName());
		return w;
	}

	/** The showing window holding a component of one of the types. */
	@SafeVarargs
	private static Window showingWindowWith(Class<? extends Component>... content) {
		for (Window w : Window.getWindows()) {
			for (Class<? extends Component> type : content) {
				// Only showing windows count, so disposed or hidden ones are skipped; the first
				// match in the order of Window.getWindows wins.
				if (w.isShowing() && find(w, type, c -> true) != null) {
					return w;
				}
			}
		}
		return null;
	}

	private static JLabel label(Container c, String text) {
		return find(c, JLabel.class, l -> l.getText() != null && l.getText().contains(text));
	}

	private interface Check<T> {
		boolean test(T t);
	}

	/**
	 * Searches depth first, testing each child before going into it, and returns the first match
	 * or null.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, Check<T> check) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && check.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, check);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs on the Swing event thread after everything posted before, as the window's calls are. */
	private static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		// Any Throwable is caught on the event thread and rethrown on the caller's thread, so an
		// assertion inside the lambda fails the test as its own error and not wrapped in an
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Throwable t) {
				error.set(t);
			}
		});
		// Errors, which include assertion failures, are rethrown as they are; anything else is
		// rethrown as an Exception.
		if (error.get() instanceof Error) {
			throw (Error) error.get();
		} else if (error.get() != null) {
			throw (Exception) error.get();
		}
		return result.get();
	}

	private static void awaitCalls(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (picApport.calls.size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Waits another 100 ms after the count is reached, so an extra command would still show up
		// in the list the caller compares.
		Thread.sleep(100);
	}

	private static void clearSingletons() throws Exception {
		// The same three singletons are cleared at the start and at the end, so this class neither
		// takes over nor leaves behind their state.
		TestPhotoHome.clearSingletons(PicApportProperties.class, PicApportStatus.class, PicApportFotoListCache.class);
	}
}

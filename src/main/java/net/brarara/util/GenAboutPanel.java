/*
 * Builds a modal about dialog that shows one or more HTML pages beside an icon, with an OK button
 * on the main page. The dialog closes on OK, Escape, the window close button, or an optional
 * one-shot timer. With more than one page, the main page with the logo and button fills the first
 * tab and every other page gets its own scrolling tab, titled through resource-bundle keys. The
 * background colour is taken from the icon's top-left pixel. The static showAboutPanel methods
 * build, pack, centre and show the dialog, and main shows a sample page.
 */
package net.brarara.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.PixelGrabber;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;

public class GenAboutPanel extends JDialog {
    private static ResourceBundle res = ResourceBundle.getBundle("net.brarara.util.Res");
    /**
     * Set only by startCloseTimer and cleared in dispose.
     */
    private Timer timer = null;

    //Welcher Tab ist bei Standardaufruf sichtbar und
    //Hat dieser Tab einen speziellen Namen ??
    private static Integer MAIN_TAB = new Integer(0);

    /**
     * The single OK action; startCloseTimer also uses it as the timer listener, so a timeout
     * closes the dialog just as pressing OK does.
     */
    GenAction[] actions = {new GenAction("Ok", res) {
        public void actionPerformed(ActionEvent e) {
            GenAboutPanel.this.dispose();
        }
    }};

    public GenAboutPanel(JComponent parent, String headline, String[] html, String[] TabTitle, ImageIcon icon) {
        // Modal. The owner is the application root frame when no parent is given, and otherwise
        // the frame that holds the parent.
        super((parent == null ? GuiUtil.getAppRootFrame() : GenSwingUtils.getApplicationFrame(parent)), headline, true);
        JPanel mainPanel = new JPanel(new BorderLayout());
        JLabel logo = new JLabel(icon);
        JTextPane jtp;
        JTabbedPane mainTab = new JTabbedPane();
        // Default background, replaced below by the icon's pixel at (0,0) when an icon is given.
        Color bg = UIManager.getColor("OptionPane.background");
        if (icon != null) { // Alles um Background zu finden.
            try {
                int[] pix = new int[1];
                // Grabs the single pixel at (0,0) into pix. Any failure keeps the look-and-feel
                // colour.
                PixelGrabber pg = new PixelGrabber(icon.getImage(), 0, 0, 1, 1, pix, 0, 1);
                pg.grabPixels();
                bg = new Color(pix[0]);
            } catch (Exception eGblEx) {
            } // we don't care
        }

        GenButtonPanel buttonPanel = new GenButtonPanel(actions, 0);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBackground(bg);
        jtp = new JTextPane();
        jtp.setEditorKit(new HTMLEditorKit());
        jtp.setEditable(false);
        // The html array must hold at least one page; the page at MAIN_TAB is shown beside the
        // logo.
        jtp.setText(html[MAIN_TAB.intValue()]);
        jtp.setBackground(bg);
        jtp.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
        jtp.setKeymap(null);
        JPanel tmpPan = new JPanel(new BorderLayout());
        tmpPan.setBackground(bg);
        logo.setHorizontalAlignment(SwingConstants.LEFT);
        logo.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        tmpPan.add(jtp, BorderLayout.CENTER);
        tmpPan.add(buttonPanel, BorderLayout.SOUTH);
        mainPanel.add(logo, BorderLayout.WEST);
        mainPanel.add(tmpPan, BorderLayout.CENTER);
        // falls mehrere html-Seiten gefunden wurden
        // erzeugen wir für jeden einen Tab
        if (html.length > 1) {
            // Titles are resource-bundle keys, not display text. When there are fewer titles than
            // pages, the extra tabs get no title.
            if (MAIN_TAB.intValue() < TabTitle.length)
                mainTab.add(res.getString(TabTitle[MAIN_TAB.intValue()]), mainPanel);
            else
                mainTab.add(mainPanel);
            for (int i = 0; i < html.length; i++) {
                if (i != MAIN_TAB.intValue()) {
                    jtp = new JTextPane();
                    jtp.setEditorKit(new HTMLEditorKit());
                    jtp.setEditable(false);
                    jtp.setText(html[i]);
                    jtp.setBackground(bg);
                    jtp.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
                    jtp.setKeymap(null);
                    JScrollPane scrollPane = new JScrollPane(jtp);
                    if (i < TabTitle.length)
                        mainTab.add(res.getString(TabTitle[i]), scrollPane);
                    else
                        mainTab.add(scrollPane);
                    // Moves the caret back to the start so each tab opens scrolled to the top.
                    jtp.setCaretPosition(0);
                }
            }
            getContentPane().add(mainTab);
        } else
            getContentPane().add(mainPanel);
        // ESC beendet nun den Dialog
        getRootPane().registerKeyboardAction(new ActionListener() {
                                                 public void actionPerformed(ActionEvent e) {
                                                     dispose();
                                                 }
                                             },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // pack uses this preferred size, so the dialog opens at 800 by 375 pixels.
        setPreferredSize(new Dimension(800, 375));
    }

    public GenAboutPanel(JComponent comp, String headline, String html, ImageIcon icon) {
        // Passing an empty title array with one page means the page goes straight into the content
        // pane, without tabs.
        this(comp, headline, new String[]{html}, new String[]{},
                icon);
    }

    public void startCloseTimer(int seconds) {
        if (seconds > 0) {
            // One-shot timer; for example, 20 seconds gives a 20000 ms delay before the OK action
            // disposes the dialog. Zero or a negative value starts no timer.
            timer = new Timer(seconds * 1000, actions[0]);
            timer.setRepeats(false);
            timer.start();
        }
    }

    public void dispose() {
        // Stopping the timer keeps it from firing after the dialog has already been closed another
        // way.
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        super.dispose();
    }

    public static JDialog showAboutPanel(JComponent comp, Version version, String html, ImageIcon img, int timeout) {
        GenAboutPanel ap;
        String headline;
        headline = version.getProgramName();
        // A default icon is used when the caller passes none.
        if (img == null) img = GenImage.iconFactory("LogoPegasusJava@.gif");
        ap = new GenAboutPanel(comp, headline, html, img);
        if (timeout > 0)
            ap.startCloseTimer(timeout);
        ap.pack();
        ap.setLocationRelativeTo(null);
        // The dialog is modal, so this call blocks until it is closed; that is why the timer is
        // started before it.
        ap.show();
        return ap;
    }

    public static JDialog showAboutPanel(JComponent comp, Version version, String html[], String TabTitle[], ImageIcon img, int timeout) {
        GenAboutPanel ap;
        String headline;
        headline = version.getProgramName();
        if (img == null) img = GenImage.iconFactory("LogoPegasusJava@.gif");
        ap = new GenAboutPanel(comp, headline, html, TabTitle, img);
        if (timeout > 0)
            ap.startCloseTimer(timeout);
        ap.pack();
        ap.setLocationRelativeTo(null);
        // Blocks like the single-page form; the timer must already be running before the dialog is
        // shown.
        ap.show();
        return ap;
    }

    public static void main(String[] args) {
        try {
            int expireYY = 2000;
            int expireMM = 1;
            StringBuffer html = new StringBuffer();
            html.append("<html><body style=\"font-family: sans-serif,Arial; font-size: 12pt\"><font size=5 color=\"#000000\"><b>");
            html.append("X.X");
            html.append("</b></font><br><b><font size=3 color=\"#000000\">SN: ");
            html.append("unknown");
            // expireYY is below 9999, so the "valid until" text, here month 1 of 2000, is
            // appended.
            String trialText = (expireYY < 9999) ? " g\u00fcltig bis: " + Integer.toString(expireMM) + "." + Integer.toString(expireYY) : "";
            html.append(trialText);
            html.append("</b></font></br><br><b><font size=5 color=\"#0000\">");
            html.append("unknown");
            html.append("</b></font></br>");
            html.append("<font size=2><HR><b>Build</b></HR></font><br>");
            html.append("<font size=1 color=\"#808080\">Engine PEGASUS V4</font><br>");
            html.append("<font size=1 color=\"#808080\">");
            html.append("copyright");
            html.append("</font>");
            html.append("<HR></HR>");
            html.append("</body></html>");
            String splashStr = "Test About";
            Version vers = new Version(splashStr, 0, 0, null);
            GenAboutPanel.showAboutPanel(null, vers, html.toString(), GenImage.iconFactory("SafeNetSplash.jpg"), 20);
            // Runs only after the modal dialog has closed, by OK, Escape or the 20-second timer.
            System.exit(0);
        } catch (Exception eGblEx) {
            GenLog.dumpException(eGblEx, null);
        }
    }
}

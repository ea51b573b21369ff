/*
 * Builds a port-settings panel for a dialog. Two grouped radio buttons choose http or https, a
 * spinner holds the port and a checkbox toggles the web API, all preset from a properties object
 * at the end of the constructor. OK writes the choices back, saves them, closes the enclosing
 * window and queues a server restart. When the mode string equals "ERROR", Cancel opens an inner
 * WarningDialog and Escape only moves focus to Cancel; in any other mode both close the window.
 * Helpers build styled buttons, radio icons drawn large and scaled down, padding borders and
 * sizes.
 */
package de.elbevia.picapport.gui;

import de.elbevia.picapport.PicApportCmdQueue;
import de.elbevia.picapport.PicApportProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import net.brarara.util.GenLog;

/**
 * Dialog that allows to enter the communication port used to connect to this application.
 */
public class PanelPortDialog extends JPanel {
    /**
     * Internal messages.
     */
    final         ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    /**
     * Kept as final fields so the listeners, setSsl and setNumberSpinnerValue can reach these
     * components after construction.
     */
    private final JRadioButton      httpR;
    private final JRadioButton      httpsR;
    private final JSpinner          portSpinner;
    /**
     * Created once in the constructor and reused; its own hosting window is only built when
     * showDialog is first called.
     */
    private final WarningDialog warningDialog;
    private final JCheckBox         cbWebApiActive;


    /**
     * Only the exact mode value "ERROR" stops Cancel and Escape from closing the window; a null
     * mode would throw from equals once Cancel or Escape is used.
     */
    public PanelPortDialog(final PicApportJDialog dialogRef, final JFrame parent, String titleText, String infoText,
                           final PicApportProperties props, final String mod) {
        //Init-----------------------------------------------
        super(new BorderLayout());

        JLabel title = new JLabel(titleText);
        initPadding(title, 20, 30, 20, 30);
        title.setFont(new Font("Segoe UI", Font.PLAIN, 20));
        title.setForeground(new Color(0x3F3F3F));

        //Info-----------------------------------------------
        JLabel label = new JLabel("<html><body>" + infoText + "</body></html>");
        initPadding(label, 0, 30, 20, 30);
        label.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        label.setForeground(new Color(0x3F3F3F));

        //Checks for a specific mouse click listener---------
        MouseAdapter ml = new MouseAdapter() {
            // Records at mouse-down whether http was selected, so mouseReleased can tell whether
            // the click switched the protocol.
            boolean http = true;

            @Override
            public void mousePressed(MouseEvent e) {
                http = httpR.isSelected();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Only a real switch resets the port: moving to http sets 80 and moving to https
                // sets 443, replacing any custom port; clicking the already selected button leaves
                // the spinner alone.
                if (http != httpR.isSelected()) {
                    setNumberSpinnerValue(httpR.isSelected() ? "80" : "443");
                }
            }
        };

        //Radio----------------------------------------------
        /**For connection via http*/
        this.httpR = createRadioButton("http");
        initPadding(httpR, 0, 30, 20, 30);
        // One adapter instance serves both buttons, so its http flag is shared between them.
        this.httpR.addMouseListener(ml);

        /**For connection via https*/
        this.httpsR = createRadioButton("https");
        initPadding(httpsR, 0, 30, 20, 30);
        this.httpsR.addMouseListener(ml);

        //Spinner--------------------------------------------
        /**Used to set the communication port.*/
        this.portSpinner = createSpinner();
        initSize(portSpinner, 0, 0, 100, 25);

        //Spinner -> Panel-----------------------------------
        /**A separate Panel to set an individual padding.*/
        JPanel spinnerPanel = createPanel(new BorderLayout());
        initPadding(spinnerPanel, 0, 30, 20, 30);
        // WEST keeps the spinner at its 100-pixel preferred width instead of stretching it across
        // the row.
        spinnerPanel.add(portSpinner, BorderLayout.WEST);


        //CheckBox-------------------------------------------
        this.cbWebApiActive = createCheckbox(res.getString("ConfigServer.WebApi.Active"));
        initPadding(cbWebApiActive, 0, 30, 0, 0);

        //CancelButton---------------------------------------
        /**This leaves the dialog without saving.*/
        final JButton cancelB = createButton(res.getString("ConfigServer.Button.Abort"), false, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // In "ERROR" mode Cancel does not close anything itself; it opens the warning
                // dialog, whose Continue button closes the window.
                if (mod.equals("ERROR")) {
                    showWarningDialog();
                } else {
                    dispose();
                }
            }
        });

        //OkButton-------------------------------------------
        JButton doB = createButton(res.getString("ConfigServer.Button.Ok"), true, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                try {
                    // The default JSpinner model holds Integer values, which matches what
                    // setNumberSpinnerValue stores, so the cast succeeds for values set there or
                    // typed into the editor.
                    int value = (Integer) portSpinner.getValue();
                    props.setServerSSL(httpsR.isSelected());
                    props.setServerPort(value);
                    props.setWebApiEnabled(cbWebApiActive.isSelected());
                    // Saving happens only after all three properties are set; any exception while
                    // reading or saving is logged and does not stop the steps below.
                    props.savePropFile();
                } catch (Exception e) {
                    GenLog.dumpException(e);
                }
                // Runs even when saving failed: the window closes first, then the restart command
                // is queued, so the server restarts with whatever the properties now hold.
                dispose();
                PicApportCmdQueue.executeCommand("restart server");
            }
        });

        //JRadio+ButtonGroup---------------------------------
        /**Merge radio buttons to a ButtonGroup.*/
        ButtonGroup rbG = new ButtonGroup();
        // Grouping makes the two buttons mutually exclusive, which setSsl relies on when it
        // selects just one of them.
        rbG.add(httpR);
        rbG.add(httpsR);

        //ALLRadios->OptionPanel-----------------------------
        JPanel allRadios = createPanel(new GridLayout(-1, 1));
        // GridLayout(-1, 1) computes rows from the component count, so these four components
        // become four equal-height rows in one column.
        allRadios.add(httpR);
        allRadios.add(httpsR);
        allRadios.add(spinnerPanel);
        allRadios.add(cbWebApiActive);

        //North->AllRadios-----------------------------------
        JPanel northArea = createPanel(new BorderLayout());
        northArea.add(allRadios, BorderLayout.NORTH);

        //InformationPanel-----------------------------------
        JPanel informationArea = createPanel(new BorderLayout());
        informationArea.add(label, BorderLayout.NORTH);
        informationArea.add(northArea, BorderLayout.CENTER);

        //Panel->ALL Buttons---------------------------------
        JPanel allButtonsArea = createPanel(new GridLayout(1, -1));

        //Cancel->Button-------------------------------------
        JPanel buttonCancelArea = createPanel(new BorderLayout());
        initPadding(buttonCancelArea, 7, 10, 7, 10);
        buttonCancelArea.add(cancelB, BorderLayout.CENTER);

        // GridLayout(1, -1) keeps one row and derives the columns, so the two button cells share
        // the row with equal widths, Cancel left of OK.
        allButtonsArea.add(buttonCancelArea);

        //OkButtone------------------------------------------
        JPanel doArea = createPanel(new BorderLayout());
        initPadding(doArea, 7, 10, 7, 10);
        doArea.add(doB, BorderLayout.CENTER);
        allButtonsArea.add(doArea);

        //Right->OkButtons+CancelButtons---------------------
        JPanel buttonOnRightSideArea = createPanel(new BorderLayout());
        initPadding(buttonOnRightSideArea, 30, 30, 30, 50);
        // EAST keeps the button row at its preferred width, pushed to the right of the bottom
        // area.
        buttonOnRightSideArea.add(allButtonsArea, BorderLayout.EAST);

        //------------------------------North: Title---------
        add(title, BorderLayout.NORTH);

        //-----------------------Center: InfoArea+ChoiceArea-
        add(informationArea, BorderLayout.CENTER);
        // ----------------------South: OK+Cancel buttons---
        add(buttonOnRightSideArea, BorderLayout.SOUTH);

        //Dimension------------------------------------------
        initSize(this, 280, 300, 500, 500);
        // This panel stays opaque, so its white fills the area behind all the transparent nested
        // panels.
        setBackground(Color.white);

        //WarningDialog-----------------------------------------
        this.warningDialog = new WarningDialog();

        //AdjustProperties-----------------------------------
        setSsl(props.getServerSSL());
        // Presets run only after the components and the button group exist; the int port becomes a
        // string here and is parsed back to an Integer in setNumberSpinnerValue.
        setNumberSpinnerValue(props.getServerPort() + "");

        //WebApiJet------------------------------------------
        cbWebApiActive.setSelected(props.isWebApiEnabled());

        //KeyListener----------------------------------------
        setFocusable(true);
        // The panel must be focusable and hold focus for the key listener below to receive Escape.
        requestFocusInWindow();
        this.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // In "ERROR" mode Escape only moves focus to Cancel, so leaving still goes through
                // the warning dialog; in any other mode it closes the window.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    if (mod.equals("ERROR")) {
                        cancelB.requestFocus();
                    } else {
                        dispose();
                    }
                }
            }
        });
    }

    /**
     * Creates a transparent JPanel with the given layout.
     *
     * @param manager A specific manager to arrange the content of a panel, if there is more content.
     */
    private JPanel createPanel(LayoutManager manager) {
        JPanel panel = new JPanel(manager);
        // Not opaque, so the outer panel's white shows through the nested layout panels.
        panel.setOpaque(false);
        return panel;
    }

    private JRadioButton createRadioButton(String label) {
        JRadioButton radioButton = new JRadioButton(label);
        // Both icons come from createRadioIcon at 20 by 20 and replace the look-and-feel circles;
        // only the selected one carries the center dot.
        radioButton.setIcon(createRadioIcon(20, 20, false));
        radioButton.setSelectedIcon(createRadioIcon(20, 20, true));
        radioButton.setFocusPainted(false);
        radioButton.setOpaque(false);
        radioButton.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        return radioButton;
    }

    private JCheckBox createCheckbox(String label) {
        JCheckBox radioButton = new JCheckBox(label);
        radioButton.setFocusPainted(false);
        radioButton.setOpaque(false);
        radioButton.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        return radioButton;
    }

    /**
     * Creates a button.
     *
     * @param text Text on the button.
     * @param primary If true renders the background blue.
     * @param actionListener Listens to actions.
     */
    private JButton createButton(String text, boolean primary, ActionListener actionListener) {
        // Anonymous subclass paints its own rounded background; because content-area filling is
        // turned off below, super.paintComponent then adds only the text on top.
        JButton button = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                // Clones graphics object
                Graphics2D g2d = (Graphics2D) g.create();

                // Anti-aliasing rules
                RenderingHints hints = new RenderingHints(
                        RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON
                );
                hints.put(
                        RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY
                );

                // Sets up anti-aliasing rules
                g2d.setRenderingHints(hints);

                Color targetColor = getBackground();
                // While the button owns focus its color gets alpha 200 of 255, so the rounded fill
                // becomes partly transparent over the panel behind it.
                if (this.isFocusOwner()) {
                    targetColor = new Color(
                            targetColor.getRed(),
                            targetColor.getGreen(),
                            targetColor.getBlue(),
                            200
                    );
                }

                // Sets up color
                g2d.setColor(targetColor);

                // Draw round rect for this component
                g2d.fillRoundRect(0, 0, getWidth(), getHeight(), 7, 7);

                // Paints the text on top of the background
                super.paintComponent(g);
            }
        };
        // Keeps super.paintComponent from filling the area itself and covering the rounded
        // rectangle drawn in paintComponent.
        button.setContentAreaFilled(false);
        button.setBackground(primary ? new Color(0x3898D9) : new Color(0x515151));
        button.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        button.setBorderPainted(false);
        button.setForeground(new Color(0xFFFFFF));
        button.addActionListener(actionListener);
        // The empty border replaces the look-and-feel border and sets the space around the text: 5
        // above, 15 on each side, 7 below.
        initPadding(button, 5, 15, 7, 15);
        return button;
    }

    private JSpinner createSpinner() {
        // Without an explicit model the spinner uses the default number model, which holds Integer
        // values with no minimum or maximum; the "#" editor pattern shows them without grouping
        // separators, so 8080 appears as 8080.
        JSpinner spinner = new JSpinner();

        // Format to # to disallow group
        spinner.setEditor(new JSpinner.NumberEditor(spinner, "#"));

        return spinner;
    }

    private Icon createRadioIcon(int width, int height, boolean selected) {
        // Drawing happens on a 228 by 228 canvas that is scaled down at the end; pw and ph set the
        // outer ring width and iw and ih the inset of the center dot. At 20 pixels the ring is
        // about 16 * 20 / 228 ≈ 1.4 pixels wide and the dot about 120 * 20 / 228 ≈ 10.5 pixels
        // across.
        int w = 228;
        int h = 228;
        int pw = 16;
        int ph = 16;
        int iw = 54;
        int ih = 54;

        // Radio button background
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();

        if (selected) {
            // Circle
            g2d.setColor(new Color(0x44B7DE));
            // This full circle fills the canvas; the disc drawn next is inset by pw and ph on
            // every side, leaving this color visible only as a 16-pixel ring.
            g2d.fillArc(0, 0, w, h, 0, 360);

            // Gradient
            g2d.setPaint(new LinearGradientPaint(0, 0, w, h, new float[]{
                    0, 0.2f, 0.8f, 1
            }, new Color[]{
                    new Color(0xFFFFFF),
                    new Color(0xFFFFFF),
                    new Color(0xCCCCCC),
                    new Color(0xCCCCCC)
            }));
            // Disc 228 - 32 = 196 across starting at (16,16); the gradient runs diagonally from
            // top-left to bottom-right, holding the first color up to 20% and the last from 80%.
            g2d.fillArc(pw, ph, w - (pw * 2), h - (ph * 2), 0, 360);

            // Inner circle
            g2d.setColor(new Color(0x575757));
            // Center dot inset 54 on every side, so 228 - 108 = 120 across.
            g2d.fillArc(iw, ih, w - (iw * 2), h - (ih * 2), 0, 360);
        } else {
            // Circle
            g2d.setColor(new Color(0xB6B6B6));
            g2d.fillArc(0, 0, w, h, 0, 360);

            // Gradient
            g2d.setPaint(new LinearGradientPaint(0, 0, w, h, new float[]{
                    0, 0.2f, 0.8f, 1
            }, new Color[]{
                    new Color(0xFFFFFF),
                    new Color(0xFFFFFF),
                    new Color(0xCCCCCC),
                    new Color(0xCCCCCC)
            }));
            g2d.fillArc(pw, ph, w - (pw * 2), h - (ph * 2), 0, 360);
        }

        g2d.dispose();

        // Smooth scaling of the large drawing softens the small icon's edges; width and height
        // give the final icon size.
        return new ImageIcon(img.getScaledInstance(width, height, BufferedImage.SCALE_SMOOTH));
    }

    private JComponent initPadding(JComponent contain, int top, int left, int bottom, int right) {
        contain.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
        return contain;
    }

    private JComponent initSize(JComponent contain, int width, int height, int secondWidth, int secondHeight) {
        // The first pair becomes the minimum size and the second the preferred size, e.g.
        // initSize(this, 280, 300, 500, 500) gives a minimum of 280 by 300 and a preferred size of
        // 500 by 500.
        contain.setPreferredSize(new Dimension(secondWidth, secondHeight));
        contain.setMinimumSize(new Dimension(width, height));
        return contain;
    }

    private void showWarningDialog() {
        warningDialog.showDialog();
    }

    /**
     * Sets the ssl information.
     *
     * @param isUsingPort true selects https, false selects http
     */

    public void setSsl(boolean isUsingPort) {
        // Only one button is set here; the ButtonGroup clears the other, so false ends with http
        // selected.
        if (isUsingPort) {
            httpsR.setSelected(true);
        } else {
            httpR.setSelected(true);
        }
    }

    /**
     * Sets the port to listen to.
     *
     * @param port Port number to listen to.
     */
    public void setNumberSpinnerValue(String port) {
        try {
            // A string that does not parse as an int is logged, and the spinner keeps its previous
            // value.
            portSpinner.setValue(Integer.parseInt(port));
        } catch (Exception e) {
            GenLog.dumpException(e);
        }
    }

    /**
     * @param mod in mode "ERROR" the panel stays visible, otherwise the dialog is closed
     */
    public void close(String mod) {
        if (mod.equals("ERROR")) {
            this.setVisible(true);
        } else {
            this.dispose();
        }
    }

    /**
     * Closes the current dialog.
     */
    public void dispose() {
        // Closes the whole window containing this panel, not just the panel itself.
        SwingUtilities.windowForComponent(this).dispose();
    }

    /**
     * Used to show the warning dialog, if the user wants to close a connection problem actually without saving.
     */
    public class WarningDialog extends JPanel {
        /**
         * Hosting window: built on the first showDialog call and set back to null by Continue, so
         * a later call builds a fresh one.
         */
        private PicApportJDialog dialog = null;

        public WarningDialog() {
            super(new BorderLayout());

            //Title----------------------------------------------
            JLabel titleLabel = new JLabel(res.getString("ConfigServer.InternWarningDialog.Title"));
            titleLabel.setHorizontalTextPosition(JLabel.CENTER);
            initPadding(titleLabel, 20, 30, 20, 30);
            titleLabel.setFont(new Font("Segoe UI", Font.PLAIN, 20));
            titleLabel.setForeground(new Color(0x3F3F3F));

            //Info-----------------------------------------------
            JLabel infoLabel = new JLabel("<html><body>" + res.getString("ConfigServer.InternWarningDialog.Text") +
                                                  "</body></html>");
            initPadding(infoLabel, 0, 30, 20, 30);
            infoLabel.setFont(new Font("Segoe UI", Font.PLAIN, 14));
            infoLabel.setForeground(new Color(0x3F3F3F));

            //BackButton-----------------------------------------
            JButton backButton = createButton(res.getString("ConfigServer.Button.Back"), false, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Only hides the warning window; the field stays set, so the next showDialog
                    // shows the same window again and the config dialog remains open.
                    dialog.setVisible(false);
                }
            });


            //ContinueButton-------------------------------------
            JButton continueButton = createButton(res.getString("ConfigServer.Button.Continue"), true, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    //Close warning dialog
                    dialog.dispose();
                    // Clearing the field lets showDialog build a new window next time. The dispose
                    // call below resolves to PanelPortDialog.dispose, since this JPanel subclass
                    // has none of its own, and closes the window holding the config panel.
                    dialog = null;
                    //Close whole config dialog
                    dispose();
                }
            });


            //AllButtons->ButtonArea-----------------------------
            JPanel buttonArea = createPanel(new BorderLayout());

            //BackButton------------------------------------------
            //Panel for individual left padding
            JPanel backButtonPanel = createPanel(new BorderLayout());
            initPadding(backButtonPanel, 7, 25, 20, 25);
            backButtonPanel.add(backButton, BorderLayout.CENTER);

            // WEST and EAST in this BorderLayout push Back to the left edge and Continue to the
            // right edge.
            buttonArea.add(backButtonPanel, BorderLayout.WEST);

            //ContinueButton--------------------------------------
            //Panel for individual Right padding
            JPanel continueButtonPanel = createPanel(new BorderLayout());
            initPadding(continueButtonPanel, 7, 25, 20, 25);
            continueButtonPanel.add(continueButton, BorderLayout.CENTER);
            buttonArea.add(continueButtonPanel, BorderLayout.EAST);

            //ContentArea-----------------------------------------
            JPanel textArea = createPanel(new BorderLayout());
            textArea.add(infoLabel, BorderLayout.NORTH);


            this.add(titleLabel, BorderLayout.NORTH);
            this.add(textArea, BorderLayout.CENTER);
            this.add(buttonArea, BorderLayout.SOUTH);

            initSize(this, 0, 0, 400, 220);
            setBackground(Color.white);
        }

        @Override
        public boolean isVisible() {
            return super.isVisible();
        }

        /**
         * Initialize a dialog and use this panel as its main component.
         */
        public void showDialog() {
            if (dialog == null) {
                // Built only on the first call with this panel as its content; pack sizes it to
                // the panel's preferred 400 by 220, and it is placed relative to the parent of the
                // config panel's root pane.
                dialog = new PicApportJDialog(null, res.getString("TitleViewConfigServer"), true, false);
                dialog.setContentPane(this);
                dialog.pack();
                dialog.setResizable(false);
                dialog.setLocationRelativeTo(PanelPortDialog.this.getRootPane().getParent());
            }
            dialog.setVisible(true);
        }
    }

    /**
     * Shows the panel by itself in "ERROR" mode with the system look and feel and a freshly
     * constructed properties object.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            final PicApportProperties ppOptions = new PicApportProperties();
            final ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");
            PicApportJDialog d = new PicApportJDialog(null, res.getString("TitleViewConfigServer"), true, false);
            final String modus = "ERROR";
            PanelPortDialog ppd;
            if (modus.equals("ERROR")) {
                ppd = new PanelPortDialog(
                        d, null,
                        res.getString("TitleViewConfigServerError"),
                        res.getString("TextViewConfigServerError"),
                        ppOptions, modus
                );
            } else {
                ppd = new PanelPortDialog(
                        d, null,
                        res.getString("TitleViewConfigServer"),
                        res.getString("TextViewConfigServer"),
                        ppOptions, modus
                );
            }
            d.getContentPane().add(ppd);
            // The dialog takes the panel's preferred 500 by 500 rather than being packed.
            d.setSize(ppd.getPreferredSize());
            // The window's close button does nothing by itself; the listener below routes it
            // through close(modus), which in "ERROR" mode keeps the window open.
            d.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            final PanelPortDialog finalPpd = ppd;
            d.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent we) {
                    super.windowClosing(we);
                    finalPpd.close(modus);
                }
            });

            d.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

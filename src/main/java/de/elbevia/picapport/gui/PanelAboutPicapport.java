package de.elbevia.picapport.gui;

import de.elbevia.picapport.PicApport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.brarara.util.Version;

public class PanelAboutPicapport extends JPanel {
    /**
     * Internal messages.
     */
    private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");


    public PanelAboutPicapport() {
        //Initial--------------------------------------------
        super(new BorderLayout());

        //Dimension------------------------------------------
        initSize(this, 0, 0, 786, 359);
        setBackground(new Color(0xF4F4F4));

        //North----------------------------------------------
        ImagePanel logo = new ImagePanel("/de/elbevia/picapport/gui/aboutPicapport/graphics/logo.png");
        logo.setBackground(new Color(0x3898D9));
        // Overrides the image's own pixel size, so ImagePanel.paintComponent scales the loaded
        // logo to exactly 103 by 65 instead of drawing it at its natural size.
        logo.setImageSize(103, 65);
        // The strip asks for 786 by 79 while the logo is drawn at 103 by 65. With ImagePanel's
        // default fit mode and a JComponent's default center alignment, the logo lands at
        // (786-103)/2 = 341 across and (79-65)/2 = 7 down when the strip has its preferred size.
        initSize(logo, 0, 0, 786, 79);
        add(logo, BorderLayout.NORTH);

        //Center---------------------------------------------

        //Header---------------------------------------------
        JLabel headerText = new JLabel("PicApport  " + PicApport.getVersionStringForAbout());
        initPadding(headerText, 20, 30, 20, 30);
        headerText.setFont(new Font("Segoe UI", Font.PLAIN, 22));
        headerText.setForeground(new Color(0x3F3F3F));

        //Separator------------------------------------------
        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);

        //Description----------------------------------------
        JLabel descriptionText = new JLabel("<html><body>" +
                                                    "Engine Elbevia-J-Lib V9 <br/>" +
                                                    Version.getCopyrightString() +
                                                    "</body></html>");
        descriptionText.setHorizontalTextPosition(JLabel.LEFT);
        descriptionText.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        descriptionText.setForeground(new Color(0x3F3F3F));
        initPadding(descriptionText, 20, 30, 5, 30);

        //ApacheLicense--------------------------------------
        JLabel apacheVersionText = new JLabel("<html><body>" +
                                                      res.getString("Apache1") +
                                                      "<br/>" + res.getString("Apache2") +
                                                      "</body></html>");
        apacheVersionText.setHorizontalTextPosition(JLabel.LEFT);
        apacheVersionText.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        apacheVersionText.setForeground(new Color(0x3F3F3F));
        initPadding(apacheVersionText, 0, 30, 5, 30);

        //AllTexts-------------------------------------------
        //Shows all texts below each other
        JPanel textArea = createPanel(new GridLayout(-1, 1));
        // GridLayout with -1 rows and 1 column derives the row count from the components, so these
        // two labels become two equal-height rows in a single column.
        textArea.add(descriptionText);
        textArea.add(apacheVersionText);

        //NorthScrollArea------------------------------------
        /**
         * Defines an area that is filled from above
         */
        JPanel scrollPanel = createPanel(new BorderLayout());
        // In NORTH the text stack keeps its preferred height and stays at the top; extra vertical
        // space goes to the empty center instead of stretching the rows.
        scrollPanel.add(textArea, BorderLayout.NORTH);

        //CenterDistributionArea-----------------------------
        //Defines an area which distributes a separator
        //and the description text
        JPanel distributionArea = createPanel(new BorderLayout());
        distributionArea.add(scrollPanel, BorderLayout.CENTER);
        distributionArea.add(separator, BorderLayout.NORTH);

        //CenterArea-----------------------------------------
        JPanel centerContent = createPanel(new BorderLayout());
        centerContent.add(headerText, BorderLayout.NORTH);
        centerContent.add(distributionArea, BorderLayout.CENTER);
        // Minimum height 221 and preferred size 600 by 221; in the outer CENTER slot the width
        // still stretches to whatever the window provides.
        initSize(centerContent, 0, 221, 600, 221);

        //CompositImageContent-------------------------------
        add(centerContent, BorderLayout.CENTER);
    }

    /**
     * Creates a transparent JPanel with the given layout.
     *
     * @param manager A specific manager to arrange the content of a panel, if there is more content.
     */
    private JPanel createPanel(LayoutManager manager) {
        JPanel panel = new JPanel(manager);
        // Not opaque, so this layout panel paints no background of its own.
        panel.setOpaque(false);
        return panel;
    }

    private JComponent initPadding(JComponent contain, int top, int left, int bottom, int right) {
        contain.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
        return contain;
    }

    /**
     * The first pair becomes the minimum size and the second the preferred size, e.g.
     * initSize(this, 0, 0, 786, 359) allows shrinking to nothing but asks for 786 by 359.
     */
    private JComponent initSize(JComponent contain, int width, int height, int secondWidth, int secondHeight) {
        contain.setPreferredSize(new Dimension(secondWidth, secondHeight));
        contain.setMinimumSize(new Dimension(width, height));
        return contain;
    }
}

package de.elbevia.picapport.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import net.brarara.util.GenLog;

public class ImagePanel extends JPanel {

    /**
     * May be null when loading by path fails; every paint checks for this.
     */
    private final BufferedImage img;
    /**
     * When set, replaces the natural image size as the base for fitting; with no fit mode it is
     * the exact drawn size.
     */
    private Dimension imageSize       = null;
    /**
     * The image is displayed unchanged.
     */
    public static final int   FITMODE_NONE   = 0;

    /**
     * The image is enlarged or compressed in order to use as much space as possible. The image proportions are not
     * preseved.
     */
    public static final int   FITMODE_FILL   = 1;

    /**
     * The image is enlarged or compressed in order to use as much space as possible. The image proportions are
     * preseved. In some cases a part of the image would not be visible.
     */
    public static final int   FITMODE_COVER  = 2;

    /**
     * The image is enlarged or compressed in order to use as much space as possible. The image proportions are
     * preseved. The image is completely visible.
     */
    public static final int   FITMODE_CONTAIN = 3;

    private int               fitModeX       = FITMODE_NONE;
    private int               fitModeY       = FITMODE_NONE;

    /**
     * The default scaling mode.
     */
    private int               scalingMode    = Image.SCALE_SMOOTH;

    /**
     * Here we store the last image scaled in {@link #getScaledImage(int, int)}.<br>Useful if more than one repaint()
     * request reaches paintComponent(Graphics) in a short period. The scaling can be a time consuming process.
     */
    private BufferedImage last_scaledImage       = null;
    private Dimension     last_scaledDimenstions = null;

    public ImagePanel(BufferedImage img) {
        this.img = img;
    }

    public ImagePanel(String imgPath) {
        BufferedImage b = null;
        try {
            // If the resource is missing the stream is null, the read throws, the exception is
            // only logged and img stays null; paintComponent then draws nothing.
            b = ImageIO.read(getClass().getResourceAsStream(imgPath));
        } catch (Exception e) {
            GenLog.dumpException(e);
        }
        img = b;
    }


    /**
     * Sets the size of the image on display.
     *
     * @param width
     * @param height
     * @see #setFitMode(int, int)
     */
    public void setImageSize(int width, int height) {
        imageSize = new Dimension(width, height);
    }

    public Dimension getImageSize() {
        return imageSize;
    }

    /**
     * Fits the image into this panel.
     *
     * @param x one of the FITMODE_* constants
     * @param y one of the FITMODE_* constants
     */
    public void setFitMode(int x, int y) {
        fitModeX = x;
        fitModeY = y;
    }

    /**
     * @see #setFitMode(int, int)
     */
    public int getFitModeX() {
        return fitModeX;
    }

    /**
     * @see #setFitMode(int, int)
     */
    public int getFitModeY() {
        return fitModeY;
    }

    /**
     * Sets the scaling mode.<br>
     * <b>Default:</b> Image.SCALE_SMOOTH
     *
     * @see Image#SCALE_FAST
     * @see Image#SCALE_SMOOTH
     * @see Image#SCALE_DEFAULT
     * @see Image#SCALE_AREA_AVERAGING
     * @see Image#SCALE_REPLICATE
     */
    public void setScalingMode(int mode) {
        this.scalingMode = mode;
    }

    public int getScalingMode() {
        return scalingMode;
    }

    /**
     * Creates a scaled instance of the original image.<br>
     * Note: The scaling can be a time consuming process.
     *
     * @param width The expected width of the image.
     * @param height The expected height of the image.
     * @see #setScalingMode(int)
     * @return a scaled instance of the original image.
     */
    private Image getScaledImage(int width, int height) {
        // check if the requested image has the given dimensions set in the last request.
        if (last_scaledDimenstions != null) {
            if (last_scaledDimenstions.width == width && last_scaledDimenstions.height == height
                    && last_scaledImage != null) {
                return last_scaledImage;
            }
        }

        // image can be down-scaled, and up-scaled
        Image instance = img.getScaledInstance(width, height, scalingMode);

        // we need a buffered image to use g2d.drawImage()
        BufferedImage scaledImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics g2d = scaledImage.createGraphics();
        g2d.drawImage(instance, 0, 0, width, height, this);
        g2d.dispose();

        last_scaledImage = scaledImage;
        last_scaledDimenstions = new Dimension(width, height);
        return last_scaledImage;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (img != null) {
            int sX = 0;
            int sY = 0;
            int width = img.getWidth();
            int height = img.getHeight();
            if (imageSize != null) {
                width = imageSize.width;
                height = imageSize.height;
            }

            if (fitModeX == FITMODE_FILL) {
                width = getWidth();
            } else if (fitModeX == FITMODE_COVER) {
                // Cover along X: the width becomes the panel width and the height follows the same
                // ratio, so a 200x100 image in a 400 wide panel becomes 400x200 even if that
                // overflows vertically.
                height = (int) ((float) height * getWidth() / width);
                width = getWidth();
            } else if (fitModeX == FITMODE_CONTAIN && width > getWidth()) {
                height = (int) ((float) height * getWidth() / width);
                width = getWidth();
            }

            // The Y rules run after the X rules and read the already adjusted width and height, so
            // with both axes on COVER the Y step can override the X result.
            if (fitModeY == FITMODE_FILL) {
                height = getHeight();
            } else if (fitModeY == FITMODE_COVER) {
                // If height is zero here the float division yields infinity, which the int cast
                // clamps to Integer.MAX_VALUE.
                width = (int) ((float) width * getHeight() / height);
                height = getHeight();
            } else if (fitModeY == FITMODE_CONTAIN && height > getHeight()) {
                width = (int) ((float) width * getHeight() / height);
                height = getHeight();
            }

            // Alignment is compared with exact float equality, so only the exact RIGHT, CENTER,
            // BOTTOM constants move the image; any other value leaves it at the left or top edge.
            if (getAlignmentX() == RIGHT_ALIGNMENT) {
                sX = getWidth() - width;
            } else if (getAlignmentX() == CENTER_ALIGNMENT) {
                // A negative offset is possible when the image is larger than the panel, centering
                // it with both sides cropped, e.g. 500 wide in 400 gives -50.
                sX = (getWidth() - width) / 2;
            }

            if (getAlignmentY() == BOTTOM_ALIGNMENT) {
                sY = getHeight() - height;
            } else if (getAlignmentY() == CENTER_ALIGNMENT) {
                sY = (getHeight() - height) / 2;
            }

            // The width and height passed here are the same as the scaled image size, so drawImage
            // paints it 1:1 and the cache key matches on repeated repaints of an unchanged panel.
            g.drawImage(getScaledImage(width, height), sX, sY, width, height, this);
        }
    }
}

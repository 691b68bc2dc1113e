// Stand-in for the desktop UI toolkit's <img> element: a Swing label with the picture, or with the
// element's id for pictures Swing cannot draw (SVG).
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

/**
 * An image. A source Swing cannot draw shows the element's id in small type instead.
 */
public class Image extends DOMElement {

    private volatile Icon icon;

    public Image(String id, DOMElement parent, View view) {
        super(id, parent, view, new JLabel());
        update();
    }

    /**
     * @param source the picture in Base64, plain or as a data URL
     */
    public void setSource(String source) {
        icon = null;
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(source.startsWith("data:") ? source.substring(source.indexOf(',') + 1) : source);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image != null) {
                icon = new ImageIcon(image);
            }
        } catch (IllegalArgumentException | IOException e) {
            // not a picture Swing can draw: the id is shown
        }
        update();
    }

    @Override
    void render() {
        JLabel label = (JLabel) comp;
        label.setIcon(icon);
        label.setText(icon == null ? id : null);
        label.setFont(label.getFont().deriveFont(10f));
    }
}

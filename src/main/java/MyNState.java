/*
 * Shows one of several images, chosen by a numeric value read from a data channel. initUpdate
 * loads one image for each configured path and shows the default entry. Each later value from
 * fillDataREAD, or from re-enabling, is matched exactly against the configured values, and the
 * matching image goes to the inner panel. The panel sizes the placement to the image and repaints
 * only when the image changes. When nothing matches, the default image is shown if one exists;
 * otherwise the panel is cleared.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class MyNState extends MyBase {

    /**
     * Entries follow the configured paths; an entry is null when its file failed to load.
     */
    Image[] images;
    /**
     * Last channel value, reused by setEnabled(true) to show its image again.
     */
    double aktualniobrazek;
    private static String baseName = "nstate";
    Platno platno = new Platno();

    public static MyNState getNewObjectByName(String prvek, VisXPort visXPort) {
        if (prvek.equals(baseName)) {
            return new MyNState(visXPort);
        }
        return null;
    }

    class Platno extends JPanel {

        Image image = null;
        int vymaz = 0;

        public Platno() {
        }

        /**
         * Size and layout are refreshed on every call; only the repaint is skipped when the same
         * image object comes again.
         */
        public void VykresliObrazek(Image img, double real) {
            setNewDimension(img);
            MyNState.this.updateSize();
            if (image == img) {
                return;
            }
            image = img;
            vymaz = 1;
            repaint();
        }

        public void paint(Graphics g) {
            // Without an image nothing is painted, not even the background.
            if (image == null) {
                return;
            }
            super.paint(g);
            g.drawImage(image, 0, 0, this);
        }

    }

    public MyNState(VisXPort visxport) {
        super(visxport);
        images = null;
    }

    void AddComponentsToPanel(JPanel panel) {
        panel.add(platno);
    }

    void RegisterMyListeners() {
    }

    void initUpdate() {

        images = new Image[dataStringValueArray.getSize()];
        for (int i = 0; i < dataStringValueArray.getSize(); i++) {
            String cesta = dataStringValueArray.getString(i);
            URL url = visXPort.getAbsUrl(cesta);
            try {
                // GIF paths go through Toolkit, other formats through ImageIO.read.
                if (url.getFile().toLowerCase().lastIndexOf(".gif") > -1) {
                    images[i] = Toolkit.getDefaultToolkit().getImage(url);
                } else {
                    images[i] = ImageIO.read(url);
                }
            } catch (IOException e) {
                System.out.println(e.getLocalizedMessage() + " " + url.getPath());
                images[i] = null;
            }
        }
        // -1 means there is no default entry, and the panel then starts empty at 0 by 0.
        int indexDef = dataStringValueArray.getDefaultIndex();
        if (indexDef != -1) {
            platno.VykresliObrazek(images[indexDef], indexDef);
        } else {
            platno.VykresliObrazek(null, 0);
        }

    }

    void setColorBackround(Color colorBackgroung) {
    }

    void setColorForegroung(Color colorForegroung) {
    }

    void setEnabled(boolean enabled) {
        platno.setEnabled(enabled);
        if (enabled) {
            if (!VykresliObrazekPodleCisla(aktualniobrazek)) {
                VykresliObrazekDefault();
            }
        } else {
            VykresliObrazekDefault();
        }
    }

    void updateFont() {
    }

    void setVisible(boolean visible) {
        platno.setVisible(visible);
    }

    /**
     * A width or height of -1 from ImageIcon leaves the previous size in place.
     */
    private void setNewDimension(Image img) {
        if (img == null) {
            dataPlacement.setDimension(0, 0);
        } else {
            ImageIcon icon = new ImageIcon(img);
            int h = icon.getIconHeight();
            int w = icon.getIconWidth();
            if ((w != -1) && (h != -1)) {
                dataPlacement.setDimension(w, h);
            }
        }
    }

    @Override
    public String getNameWithID() {
        return String.format("%s(%d)", baseName, mujID);
    }

    protected void fillDataREAD(int kanal, DataMem dataMem) {
        aktualniobrazek = dataMem.getDataREAL(0);
        if (!VykresliObrazekPodleCisla(aktualniobrazek)) {
            VykresliObrazekDefault();
        }
    }

    protected boolean fillDataWRITE(int kanal, DataMem dataMem) {
        return true;
    }

    /**
     * Returns false only when no usable image was found and a default exists, so the caller falls
     * back to the default; without a default the panel is cleared. Values are compared with ==, so
     * 2.0 matches only an exact 2.0.
     */
    private boolean VykresliObrazekPodleCisla(double real) {
        Image img = null;
        for (int i = 0; i < dataStringValueArray.getSizeValue(); i++) {
            if (dataStringValueArray.getValue(i) == real) {
                img = images[i];
                break;
            }
        }
        if ((img == null) && (dataStringValueArray.IsDefaultString())) {
            return false;
        }
        platno.VykresliObrazek(img, real);
        return true;
    }

    private void VykresliObrazekDefault() {
        if (dataStringValueArray.IsDefaultString()) {
            int index = dataStringValueArray.getDefaultIndex();
            platno.VykresliObrazek(images[index], index);
        }
    }

    protected void fillDoEvent(int event) {
    }
}

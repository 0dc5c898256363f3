import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The base of the picture elements. VisXPort fills the placement and the pictures, places the
 * element's own panel and hands the device's data to fillDataREAD.
 */
public abstract class MyBase {

    private static int intPosledniID = 0;
    VisXPort visXPort;
    int mujID;
    DataStringValueArray dataStringValueArray = new DataStringValueArray();
    DataPlacement dataPlacement = new DataPlacement();
    JPanel panel = new JPanel(new BorderLayout());

    public MyBase(VisXPort visxport) {
        visXPort = visxport;
        mujID = ++intPosledniID;
    }

    void updateSize() {
        panel.setBounds(dataPlacement.x, dataPlacement.y, dataPlacement.width, dataPlacement.height);
    }

    public abstract String getNameWithID();

    abstract void AddComponentsToPanel(JPanel panel);

    abstract void initUpdate();

    protected abstract void fillDataREAD(int kanal, DataMem dataMem);
}

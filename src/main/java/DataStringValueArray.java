import java.util.ArrayList;

/**
 * The value=picture pairs of an element. The default picture (*=picture) is kept after the
 * values' pictures, so a value's position is also its picture's position.
 */
public class DataStringValueArray {

    ArrayList<String> strings = new ArrayList<String>();
    ArrayList<Double> values = new ArrayList<Double>();
    String defaultString = null;

    void add(String value, String string) {
        if (value.equals("*")) {
            defaultString = string;
        } else {
            // Values are REALs at the device, so they are kept with a REAL's precision.
            values.add((double) Float.parseFloat(value));
            strings.add(string);
        }
    }

    int getSize() {
        return strings.size() + (IsDefaultString() ? 1 : 0);
    }

    String getString(int i) {
        return (i < strings.size()) ? strings.get(i) : defaultString;
    }

    int getSizeValue() {
        return values.size();
    }

    double getValue(int i) {
        return values.get(i);
    }

    int getDefaultIndex() {
        return IsDefaultString() ? strings.size() : -1;
    }

    boolean IsDefaultString() {
        return defaultString != null;
    }
}

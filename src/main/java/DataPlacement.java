/**
 * Where an element stands: x and y from the visualization file, width and height from its
 * picture.
 */
public class DataPlacement {

    int x;
    int y;
    int width;
    int height;

    void setDimension(int w, int h) {
        width = w;
        height = h;
    }
}

/*
 * Mutable width and height pair with public fields.
 */
package magick;

public class Dimension {
    public int width;
    public int height;
}

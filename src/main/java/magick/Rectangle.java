/*
 * Mutable rectangle: top-left x and y plus width and height, used for crops.
 */
package magick;

public class Rectangle {
	public int x;
	public int y;
	public int width;
	public int height;
}

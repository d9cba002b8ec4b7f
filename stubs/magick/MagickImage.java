/*
 * Stand-in for the JMagick port's MagickImage (native ImageMagick), doing the pixel work with
 * javax.imageio and java.awt.image; only the members the app calls. See README.
 */
package magick;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class MagickImage {

	/** ImageMagick's CopyCompositeOp: the source replaces the pixels under it. */
	public static final int COPY_COMPOSITE_OP = 13;

	private BufferedImage image;
	private String fileName;
	private String format;

	/**
	 * Reads the picture named by the info; MagickException when it can't be read.
	 */
	public MagickImage(ImageInfo info) throws MagickException {
		fileName = info.getFileName();
		BufferedImage read;
		try {
			read = ImageIO.read(new File(fileName));
		} catch (IOException e) {
			throw new MagickException("Unable to read " + fileName, e);
		}
		if (read == null) {
			throw new MagickException("Unable to read " + fileName);
		}
		image = newImage(read.getWidth(), read.getHeight());
		draw(read, 0, 0, AlphaComposite.Src);
	}

	private MagickImage(BufferedImage image) {
		this.image = image;
	}

	private static BufferedImage newImage(int width, int height) {
		return new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
	}

	private BufferedImage pixels() throws MagickException {
		if (image == null) {
			throw new MagickApiException("Image was destroyed");
		}
		return image;
	}

	private void draw(BufferedImage source, int x, int y, AlphaComposite composite) {
		Graphics2D g = image.createGraphics();
		g.setComposite(composite);
		g.drawImage(source, x, y, null);
		g.dispose();
	}

	public int getWidth() throws MagickException {
		return pixels().getWidth();
	}

	public int getHeight() throws MagickException {
		return pixels().getHeight();
	}

	/**
	 * A copy turned clockwise by the given degrees, sized to hold the whole turned picture.
	 */
	public MagickImage rotateImage(double degrees) throws MagickException {
		BufferedImage source = pixels();
		double radians = Math.toRadians(degrees);
		double sin = Math.abs(Math.sin(radians));
		double cos = Math.abs(Math.cos(radians));
		int width = (int) Math.round(source.getWidth() * cos + source.getHeight() * sin);
		int height = (int) Math.round(source.getWidth() * sin + source.getHeight() * cos);
		BufferedImage rotated = newImage(width, height);
		Graphics2D g = rotated.createGraphics();
		AffineTransform transform = new AffineTransform();
		transform.translate(width / 2.0, height / 2.0);
		transform.rotate(radians);
		transform.translate(-source.getWidth() / 2.0, -source.getHeight() / 2.0);
		g.drawImage(source, transform, null);
		g.dispose();
		return new MagickImage(rotated);
	}

	public MagickImage scaleImage(int columns, int rows) throws MagickException {
		BufferedImage scaled = newImage(columns, rows);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setComposite(AlphaComposite.Src);
		g.drawImage(pixels(), 0, 0, columns, rows, null);
		g.dispose();
		return new MagickImage(scaled);
	}

	/**
	 * A new image of the given size; with clonePixels it starts with this image's pixels,
	 * otherwise empty.
	 */
	public MagickImage cloneImage(int columns, int rows, boolean clonePixels) throws MagickException {
		MagickImage clone = new MagickImage(newImage(columns, rows));
		if (clonePixels) {
			clone.draw(pixels(), 0, 0, AlphaComposite.Src);
		}
		return clone;
	}

	/**
	 * Puts the image at x, y onto this one; the copy operator replaces pixels, any other blends
	 * over them.
	 */
	public boolean compositeImage(int compositeType, MagickImage image, int x, int y) throws MagickException {
		pixels();
		draw(image.pixels(), x, y, compositeType == COPY_COMPOSITE_OP ? AlphaComposite.Src : AlphaComposite.SrcOver);
		return true;
	}

	/**
	 * A copy of the area of the rectangle that lies within the image.
	 */
	public MagickImage cropImage(Rectangle rectangle) throws MagickException {
		BufferedImage source = pixels();
		int x = Math.max(rectangle.x, 0);
		int y = Math.max(rectangle.y, 0);
		int width = Math.min(rectangle.width, source.getWidth() - x);
		int height = Math.min(rectangle.height, source.getHeight() - y);
		if (width <= 0 || height <= 0) {
			throw new MagickApiException("Crop area lies outside the image");
		}
		MagickImage cropped = new MagickImage(newImage(width, height));
		cropped.draw(source.getSubimage(x, y, width, height), 0, 0, AlphaComposite.Src);
		return cropped;
	}

	public void destroyImages() {
		image = null;
	}

	public void setMagick(String magick) throws MagickException {
		this.format = magick;
	}

	public void setImageFormat(String format) throws MagickException {
		this.format = format;
	}

	public void setFileName(String fileName) throws MagickException {
		this.fileName = fileName;
	}

	/**
	 * Writes to this image's own file name in its own format (else the name's extension); the
	 * info is not used for the target.
	 */
	public boolean writeImage(ImageInfo info) throws MagickException {
		BufferedImage source = pixels();
		String type = format;
		if (type == null) {
			type = fileName.substring(fileName.lastIndexOf('.') + 1);
		}
		type = type.toLowerCase();
		BufferedImage out = source;
		if (type.equals("jpg") || type.equals("jpeg")) {
			// JPEG holds no alpha channel.
			out = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.drawImage(source, 0, 0, java.awt.Color.WHITE, null);
			g.dispose();
		}
		try {
			return ImageIO.write(out, type, new File(fileName));
		} catch (IOException e) {
			throw new MagickException("Unable to write " + fileName, e);
		}
	}
}

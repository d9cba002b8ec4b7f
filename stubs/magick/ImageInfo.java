/*
 * Stand-in for the JMagick port's ImageInfo: the file to read and a format name; see README.
 */
package magick;

public class ImageInfo {

	private final String fileName;
	private String magick;

	public ImageInfo(String fileName) throws MagickException {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setMagick(String magick) throws MagickException {
		this.magick = magick;
	}

	public String getMagick() {
		return magick;
	}
}

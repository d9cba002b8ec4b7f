/*
 * Stand-in for the JMagick port's MagickException (the native ImageMagick binding is not to be
 * had here); see README.
 */
package magick;

public class MagickException extends Exception {

	private static final long serialVersionUID = 1L;

	public MagickException(String message) {
		super(message);
	}

	public MagickException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Stand-in for the JMagick port's MagickApiException; see README.
 */
package magick;

public class MagickApiException extends MagickException {

	private static final long serialVersionUID = 1L;

	public MagickApiException(String message) {
		super(message);
	}
}

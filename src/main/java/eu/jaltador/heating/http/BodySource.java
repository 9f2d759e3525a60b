package eu.jaltador.heating.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Source of body contents for streaming.
 * 
 */
public interface BodySource extends Closeable {

	/**
	 * Opens the stream for reading from.
	 * 
	 * @return the {@link InputStream} that can be read for bytes
	 * @see InputStream
	 */
	public InputStream openStream() throws IOException;

}

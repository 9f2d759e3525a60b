/*
 * Supplies a request body from a string as a readable byte stream and closes that stream when
 * asked.
 */
package eu.jaltador.heating.http;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A simple wrapper for printable string contents.
 * 
 */
public class StringBody implements BodySource {

	// ivar for content text
	private String text;

	private ByteArrayInputStream stream;

	public StringBody(String text) {
		this.text = text;
	}

	@Override
	public InputStream openStream() throws IOException {
		// Both null and empty text cause an IOException here.
		if (TextUtils.isEmpty(text)) {
			throw new IOException(
					"No text to stream, text can't be empty!");
		}
		// Each call builds a fresh stream from the bytes in the platform default charset and
		// replaces the stored one, so close shuts only the latest stream.
		stream = new ByteArrayInputStream(text.getBytes());
		return stream;
	}

	@Override
	public void close() {
		NetUtils.closeQuietly(stream);
		stream = null;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName()
				+ " with text content:\n" + text;
	}

}

package chg.org.springframework.web.socket.sockjs.frame;

import java.io.IOException;
import java.io.InputStream;

/**
 * A codec for SockJS frames.
 */
public interface SockJsMessageCodec {

	/**
	 * Encode the given SockJS message frames to a String.
	 */
	String encode(String... message);

	/**
	 * Decode the content of a SockJS message frame to a String array.
	 * @throws IOException raised when an I/O error occurs.
	 */
	String[] decode(String content) throws IOException;

	/**
	 * Decode the content of a SockJS message frame from an {@link InputStream}
	 * into a String array.
	 * @throws IOException raised when an I/O error occurs.
	 */
	String[] decodeInputStream(InputStream content) throws IOException;

}

package chg.org.springframework.web.socket.sockjs.transport;

import org.springframework.web.socket.WebSocketSession;

/**
 * An extension of {@link WebSocketSession} with methods specific to SockJS.
 */
public interface SockJsSession extends WebSocketSession {

	/**
	 * Return time in millis since the session was last active, either connected or
	 * disconnected. As connections can be short-lived, care should be taken when using
	 * this with polling clients.
	 */
	long getTimeSinceLastActive();

	/**
	 * Disable heartbeat ticks for the remainder of the session. This is called for
	 * connections will be closed after each request.
	 */
	void disableHeartbeat();

}

package chg.org.springframework.web.socket.sockjs.frame;

/**
 * A table of constants for SockJS frame types.
 */
public enum SockJsFrameType {

	/**
	 * The four kinds of frame a SockJS session sends: open, heartbeat, message and close.
	 */
	OPEN, HEARTBEAT, MESSAGE, CLOSE;

}

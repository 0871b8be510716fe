/*
 * Bundles a session's port, registration uuid and socket read timeout; the timeout is always the
 * default, since the only constructor sets it.
 */
package relay;

/**
 * Where a relay session connects and what it registers as.
 */
public class RelayConfig {
	/** Read timeout of a session's socket, in milliseconds, until a session changes it. */
	public static final int DEFAULT_READ_TIMEOUT = 30000;

	public final int port;
	/**
	 * Also names the session's thread, as "relay-" followed by it.
	 */
	public final String uuid;
	public final int readTimeout;

	public RelayConfig(int port, String uuid) {
		this.port = port;
		this.uuid = uuid;
		this.readTimeout = DEFAULT_READ_TIMEOUT;
	}
}

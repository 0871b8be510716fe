/*
 * Runs one relay connection as a thread. run() opens the socket with the configured read timeout,
 * wraps its streams, hands control to the subclass's process(), and closes the socket however
 * process ends. Subclasses exchange packets through input, output, readBuffer and writeBuffer,
 * which have no locking and belong to the session thread. agree() lets that thread block on a
 * dialog answer that arrives by local broadcast; close() from another thread ends that wait and
 * unblocks socket reads.
 */
package relay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ahranta.android.arc.ArcActivity;
import com.ahranta.android.arc.R;
import com.ahranta.android.arc.BaseDisplayAlertDialogActivity;

import org.apache.log4j.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One connection to the relay, run on its own thread: connect, process(), close().
 */
public abstract class RelaySession extends Thread {
	private static final int BUFFER_SIZE = 1024;

	protected final ArcActivity activity;
	protected final Logger log = Logger.getLogger(getClass());
	protected final String uuid;
	protected Socket socket;
	protected DataInputStream input;
	protected OutputStream output;
	protected final byte[] readBuffer = new byte[BUFFER_SIZE];
	/**
	 * A ByteBuffer from wrap is big-endian by default, which matches the header layout
	 * PacketCodec's complete methods write through it.
	 */
	protected final ByteBuffer writeBuffer = ByteBuffer.wrap(new byte[BUFFER_SIZE]);

	private final String host;
	private final RelayConfig relayConfig;
	/**
	 * Volatile: close() can run on the UI thread, from onDestroy, while agree()'s wait loop reads
	 * it on the session thread.
	 */
	private volatile boolean closed;
	/** The answer to agree(): 0 while waiting, 1 yes, 2 no. */
	private volatile int agreement;

	/**
	 * @param session the session that opened this one; the sessions here are opened by ArcActivity
	 * alone, which passes null
	 */
	public RelaySession(ArcActivity activity, RelaySession session, String host, RelayConfig relayConfig) {
		super("relay-" + relayConfig.uuid);
		this.activity = activity;
		this.host = host;
		this.relayConfig = relayConfig;
		this.uuid = relayConfig.uuid;
	}

	protected abstract void process();

	@Override
	public void run() {
		try {
			// Connecting here, on the session thread, keeps network calls off the main thread,
			// where Android refuses them.
			socket = new Socket(host, relayConfig.port);
			// A blocking read that gets no data for readTimeout ms throws SocketTimeoutException,
			// an IOException; after 30000 ms of silence the session ends through the catch below.
			socket.setSoTimeout(relayConfig.readTimeout);
			input = new DataInputStream(socket.getInputStream());
			output = socket.getOutputStream();
			process();
		} catch (IOException e) {
			log.error("relay " + host + ":" + relayConfig.port, e);
		} finally {
			// Runs after success, an IOException or a runtime exception alike, so run() does not
			// return with the session left open.
			close();
		}
	}

	public void close() {
		// closed is set first, so a waiting agree() stops even if the socket is not open yet.
		// close() can run twice, from run's finally and from onDestroy, and a failing socket close
		// is ignored.
		closed = true;
		try {
			// The socket is still null when close() comes before the connection is made.
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	protected void resetWriteBuffer() {
		// Zeroing matters because PacketCodec leaves the header's padding bytes alone, so bytes
		// from the previous packet would otherwise be sent; clear() then resets position and
		// limit.
		Arrays.fill(writeBuffer.array(), (byte) 0);
		writeBuffer.clear();
	}

	/**
	 * Asks the person at the device whether the file transfer may go ahead and waits for the answer.
	 *
	 * @param type 4: receive, 5: send
	 * @return true only for yes; false for no or once the session is closed
	 */
	protected boolean agree(final int id, int type, String fileName) {
		// Reset first, so an answer left from an earlier agree() does not count.
		agreement = 0;
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the broadcast with this call's id counts, so answers to other dialogs are
				// ignored.
				if (intent.getIntExtra("id", 0) == id)
					agreement = intent.getBooleanExtra("agreed", false) ? 1 : 2;
			}
		};
		LocalBroadcastManager lm = LocalBroadcastManager.getInstance(activity);
		// Registered before the dialog starts, so an answer given at once cannot be missed.
		lm.registerReceiver(receiver, new IntentFilter(BaseDisplayAlertDialogActivity.ACTION_FILE_AGREEMENT));

		Intent intent = new Intent(activity, BaseDisplayAlertDialogActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("id", id);
		intent.putExtra("title", activity.getString(R.string.file_agree_title));
		intent.putExtra("message", activity.getString(type == 4 ? R.string.file_agree_receive_message : R.string.file_agree_send_message, fileName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);

		try {
			// Polls every 100 ms; a close() ends the wait with agreement still 0, and the result
			// is false.
			while (agreement == 0 && !closed) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			// An interrupt ends the wait; without an answer by then the result is false.
			log.warn("file agreement interrupted", e);
		} finally {
			// Unregistered on every exit path, so a late answer to this id no longer changes
			// agreement.
			lm.unregisterReceiver(receiver);
		}
		return agreement == 1;
	}
}

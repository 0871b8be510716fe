/*
 * Plays a remote audio or audio/video stream coming through the relay. process() first makes sure
 * RECORD_AUDIO is granted, showing a request dialog and polling a volatile flag that a local
 * broadcast clears. It then registers with the relay, writes one start byte, reads one mode byte,
 * and posts startMedia to the activity's handler. startMedia shows a notice, builds an
 * AudioEncoder over the session's streams, picks a format and starts an AudioPlayer. The worker
 * thread then polls until the player stops and always closes the session in its finally block.
 */
package relay;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ContextThemeWrapper;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ahranta.android.arc.ArcActivity;
import com.ahranta.android.arc.R;
import com.ahranta.android.arc.BaseDisplayAlertDialogActivity;

import protocol.PacketCodec;
import protocol.PacketCodec.RegInfoHeader;

import java.io.IOException;

import media.AudioConfig;
import media.AudioEncoder;
import media.AudioPlayer;

import util.ByteReader;

public class MediaRelay extends RelaySession {
	private AudioEncoder audioEncoder;
	/**
	 * Written on the handler thread by startMedia and read by the worker loop, hence volatile.
	 */
	private volatile AudioPlayer player;
	private AlertDialog dialog;
	/**
	 * Set before the permission dialog opens; cleared by the broadcast receiver or by close(),
	 * either of which ends the wait loop.
	 */
	private volatile boolean waitingPermission;
	/**
	 * Once set, startMedia skips its notice dialog.
	 */
	private boolean permissionRequested;
	private BroadcastReceiver permissionReceiver;

	public MediaRelay(ArcActivity activity, RelaySession session, String host, RelayConfig relayConfig) {
		super(activity, session, host, relayConfig);
	}

	private void startMedia(final byte remoteMode) {
		log.debug("media begin >>>>>>>>>>>>>>>>>>>>> " + remoteMode);

		String title = null;
		String message = null;

		// A mode other than 1 or 2 leaves title and message null, and the notice is still shown
		// with those null extras.
		if (remoteMode == 1) {
			title = activity.getString(R.string.audio_request_title);
			message = activity.getString(R.string.audio_request_message);
		} else if (remoteMode == 2) {
			title = activity.getString(R.string.av_request_title);
			message = activity.getString(R.string.av_request_message);
		}

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		// skip the notice when the permission dialog was already shown
		if (permissionRequested == false) {
			Context context = new ContextThemeWrapper(activity, R.style.dialog_theme);
			Intent intent = new Intent(context, BaseDisplayAlertDialogActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("title", title);
			intent.putExtra("message", message);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);

		}

		AudioConfig.Params p = new AudioConfig.Params();

		p.input = input;
		p.output = output;

		audioEncoder = new AudioEncoder(activity, activity.getHandler(), false, p);

		AudioEncoder.Settings settings = new AudioEncoder.Settings();
		settings.playEnabled = true;
		settings.recordEnabled = false;

		// Video is turned on only for mode 2; otherwise the setting keeps its default.
		if (remoteMode == 2) {
			settings.videoEnabled = true;
		}

		settings.loopbackEnabled = false;
		audioEncoder.configure(settings);

		int format = 0;

		// playEnabled is always true here, so a format is always chosen: 240 on Jelly Bean and
		// later, otherwise 243.
		if (settings.playEnabled || settings.videoEnabled) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				format = 240;
			} else {
				format = 243;
			}
		}

		// Traced: 240 encodes at 44100 Hz stereo with decoding at 16000 Hz stereo, while 243 falls
		// to the default branch at 8000 Hz mono.
		switch (format) {
			case 240: {
				audioEncoder.setFormat(format, 44100, 2);
				audioEncoder.getDecodeFormat().decodeSampleRate = 16000;
				audioEncoder.getDecodeFormat().decodeChannels = 2;
			}
			break;
			default: {
				audioEncoder.setFormat(format, 8000, 1);

				if (format == 241) {
					audioEncoder.getDecodeFormat().decodeSampleRate = 12000;
				}
			}
		}

		// The player is created on the handler thread; the worker loop in process() sees it
		// through the volatile field.
		player = new AudioPlayer(audioEncoder);
		player.start();
	}



	@Override
	public void close() {
		// close() can run twice, from the permission-failure branch and again from finally.
		super.close();
		// Clearing the flag lets the permission wait loop exit if close() comes from another
		// thread.
		waitingPermission = false;

		try {
			if (player != null)
				player.stop();
		} catch (Exception e) {
			log.error("[" + this + "]", e);
		}

		log.debug("close >> " + this);

		// The dialog is dismissed on the handler's thread, the same thread startMedia uses for its
		// dialog.
		activity.getHandler().post(new Runnable() {

			@Override
			public void run() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		});

		LocalBroadcastManager lm = LocalBroadcastManager.getInstance(activity);
		lm.unregisterReceiver(permissionReceiver);
	}

	@Override
	public void process() {
		try {
			// Without the permission, this shows the request dialog and registers the receiver
			// before blocking below.
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				waitingPermission = true;
				permissionRequested = true;
				requestRecordPermission();
			}

			// Polls once a second until the receiver or close() clears the flag.
			while (waitingPermission) {
				log.debug("granted permission waiting loop.");
				Thread.sleep(1000);
			}

			// Checked again because the flag can also be cleared by close() without the permission
			// being granted.
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				sendRegInfo();

				readRegInfo();

				// A timeout of zero makes reads block indefinitely for the rest of the stream.
				socket.setSoTimeout(0);

				// begin stream
				output.write(99);

				// The relay answers with a single mode byte, passed to startMedia.
				input.readFully(readBuffer, 0, 1);

				final byte remoteMode = ByteReader.readByte(readBuffer, 0);

				log.debug("receive >>>>>>>>>>>>>>>>>>>>>>>>>>>> " + remoteMode);

				// startMedia runs on the handler so its dialog and activity launch happen on that
				// thread.
				activity.getHandler().post(new Runnable() {

					@Override
					public void run() {
						startMedia(remoteMode);
					}

				});

				// This thread only watches the player, checking every second once the handler has
				// created it. The finally block closes the session when it stops or anything throws.
				while (true) {
					Thread.sleep(1000);
					// The player stays null until the handler has run startMedia, so the loop
					// keeps waiting until then.
					if (player != null && !player.isRunning()) break;
					log.debug("loop");
				}
				log.debug("[" + this + "] end loop");
			} else {
				log.error("permission not granted. terminated.");
				close();
			}
		} catch (Exception e) {
			log.error("[" + this + "]", e);
		} finally {
			close();
		}
	}

	protected void sendRegInfo() throws IOException {
		log.debug(">>>>>>>>>>>>>>> sendRegInfo");

		resetWriteBuffer();

		byte[] uuidBytes = PacketCodec.compress(uuid.toUpperCase().replaceAll("-", "").getBytes());

		// copy compressed uuid string
		writeBuffer.position(PacketCodec.REG_HEADER_LENGTH);
		writeBuffer.put(uuidBytes);

		int position = writeBuffer.position();

		byte[] buffer = writeBuffer.array();
		// The same registration packet as the file sessions, but built with a different type byte.
		PacketCodec.completeRegInfo(writeBuffer, buffer, position, (byte) -12);

		// write to relay
		output.write(buffer, 0, position);
	}

	private void readRegInfo() throws IOException {
		input.readFully(readBuffer, 0, PacketCodec.REG_HEADER_LENGTH);
		RegInfoHeader regInfoHeader = PacketCodec.parseRegInfo(readBuffer);
		log.debug(">>>>>>>>>>>>>>> readRegInfo read " + regInfoHeader.toString());

		if (regInfoHeader.bodyLength > 0) {
			input.readFully(readBuffer, PacketCodec.REG_HEADER_LENGTH, regInfoHeader.bodyLength);
		}
	}

	/**
	 * The receiver only clears waitingPermission; process() checks the actual grant again after
	 * the wait.
	 */
	private void requestRecordPermission() {
		// show permission dialog
		Context context = new ContextThemeWrapper(activity, R.style.dialog_theme);

		Intent intent = new Intent(context, BaseDisplayAlertDialogActivity.class);
		intent.putExtra("type", BaseDisplayAlertDialogActivity.TYPE_RECORD_PERMISSION);
		intent.putExtra("title", activity.getString(R.string.record_permission_title));
		intent.putExtra("message", activity.getString(R.string.record_permission_message));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);

		// register receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ahranta.android.arc.event.commnad.ACTION_PERMISSION_GRANTED_RECORD_AUDIO");

		LocalBroadcastManager lm = LocalBroadcastManager.getInstance(activity);
		permissionReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				log.debug("receive action >> " + intent.getAction());

				if ("com.ahranta.android.arc.event.commnad.ACTION_PERMISSION_GRANTED_RECORD_AUDIO".equals(intent.getAction())) {
					waitingPermission = false;
				}
			}
		};

		lm.registerReceiver(permissionReceiver, filter);
	}
}

/*
 * Receives one file through a relay connection and writes it under a destination directory.
 * process() registers with the relay by sending the compressed uuid and reading the relay's reply,
 * then reads a single command, and only command 16 leads into receiveFileTransfer. That method
 * parses the flags and the fixed-width file name, checks the file-transfer feature flag and the
 * user's agreement, echoes the request back, consumes the relay's reply, then copies the rest of
 * the input into the file until the stream ends. The output stream is kept in a field so close()
 * can release it if the session ends mid-copy, and a log event goes to the activity handler once
 * the file is in place.
 */
package relay;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import com.ahranta.android.arc.ArcActivity;
import com.ahranta.android.arc.R;
import com.ahranta.android.arc.BaseDisplayAlertDialogActivity;
import com.ahranta.android.arc.FeatureSet;
import com.ahranta.android.arc.common.FileTransferLogBean;

import protocol.PacketCodec;
import protocol.PacketCodec.CommandHeader;
import protocol.PacketCodec.RegInfoHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import util.FeatureFlags;
import util.FileUtils;

public class FileReceiver extends RelaySession {
	/**
	 * Open only while the copy runs; it is set back to null once the file is closed, so close()
	 * skips it afterwards.
	 */
	FileOutputStream outputStream;
	/**
	 * Either a plain directory path or a value starting with "DesktopDir", which
	 * receiveFileTransfer maps under the public Downloads directory.
	 */
	String destDir = null;


	public FileReceiver(ArcActivity activity, RelaySession session, String host, RelayConfig relayConfig, String destDir) {
		super(activity, session, host, relayConfig);
		this.destDir = destDir;
	}


	@Override
	public void close() {
		// The session is closed first; an IOException from closing the file is ignored, so close()
		// never throws for it.
		super.close();
		try {
			if(outputStream != null)
				this.outputStream.close();
		} catch (IOException e) {
		}
	}


	@Override
	protected void process() {
		try {
			// Registration must finish before the command is read. Each readFully blocks until the
			// exact count arrives or throws at end of stream.
			sendRegInfo();
			readRegInfo();

			input.readFully(readBuffer, 0, PacketCodec.COMMAND_HEADER_LENGTH);
			CommandHeader commandHeader = PacketCodec.parseCommandHeader(readBuffer);
			log.debug(">>>>>>>>>>>>>>> relay read " + commandHeader.toString());

			// The body is read right after the header, so readBuffer holds both back to back;
			// receiveFileTransfer depends on this when it starts parsing at COMMAND_HEADER_LENGTH.
			if (commandHeader.bodyLength > 0) {
				input.readFully(readBuffer, PacketCodec.COMMAND_HEADER_LENGTH, commandHeader.bodyLength);
			}

			// 16: file transfer info command
			if(commandHeader.commandID == 16)
			{
				log.debug(">>>>>>>>>>>>>>> commandFileTransInfo");
				receiveFileTransfer(commandHeader);
			}
		}
		catch (Exception e) {
			// Any failure, including the relay closing the stream early, ends the session's work
			// with only this log entry.
			log.error("", e);
		}
	}

	protected void sendRegInfo() throws IOException {
		resetWriteBuffer();

		// The uuid is uppercased and stripped of hyphens before compression, so "ab-cd" becomes
		// "ABCD".
		byte[] uuidBytes = PacketCodec.compress(uuid.toUpperCase().replaceAll("-", "").getBytes());

		// copy compressed uuid string
		writeBuffer.position(PacketCodec.REG_HEADER_LENGTH);
		writeBuffer.put(uuidBytes);

		// The header occupies the first REG_HEADER_LENGTH bytes and the uuid follows, so this
		// position is the full packet length. completeRegInfo fills the header in the same array,
		// and only these bytes are written.
		int position = writeBuffer.position();

		byte[] buffer = writeBuffer.array();
		PacketCodec.completeRegInfo(writeBuffer, buffer, position, (byte) -15);

		// write to relay
		output.write(buffer, 0, position);
	}

	/**
	 * The reply is only logged; its body is still read so the stream is positioned at the next
	 * header.
	 */
	private void readRegInfo() throws IOException {
		input.readFully(readBuffer, 0, PacketCodec.REG_HEADER_LENGTH);
		RegInfoHeader regInfoHeader = PacketCodec.parseRegInfo(readBuffer);
		log.debug(">>>>>>>>>>>>>>> readRegInfo read " + regInfoHeader.toString());

		if (regInfoHeader.bodyLength > 0) {
			input.readFully(readBuffer, PacketCodec.REG_HEADER_LENGTH, regInfoHeader.bodyLength);
		}
	}

	/**
	 * Both paths are made canonical, so ".." segments are resolved before comparing. For dir "/d",
	 * name "../x" resolves to "/x" and fails the "/d/" prefix; an empty name resolves to "/d"
	 * itself and is rejected by the equality test. The added separator keeps "/d2/x" from matching
	 * base "/d".
	 */
	private static boolean isWithin(String dir, String name) throws IOException {
		String base = new File(dir + File.separator).getCanonicalPath();
		String target = new File(dir + File.separator + name).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return !target.equals(base) && target.startsWith(prefix);
	}

	private void receiveFileTransfer(CommandHeader commandHeader) throws IOException {
		// read major command
		final int FILE_NAME_LENGTH = 520;

		ByteBuffer bb = ByteBuffer.wrap(readBuffer);
		bb.position(PacketCodec.COMMAND_HEADER_LENGTH);
		// The body starts with three flag bytes followed by a 520-byte name field.
		byte rdataBInherit = bb.get();
		byte rdataBUpload = bb.get();
		byte rdataBCompress = bb.get();
		byte[] rdataSzFileName = new byte[FILE_NAME_LENGTH];
		bb.get(rdataSzFileName);
		// Uses the platform default charset; trim drops leading and trailing characters up to
		// U+0020, which includes NUL padding.
		String fileName = new String(rdataSzFileName).trim();
		String tempFileName = fileName;

		// On Android 12 and later the data is first written under a unique temporary name and
		// renamed at the end. For example, "report.pdf" becomes "report_123456789.pdf", and
		// "notes" with no extension becomes "notes_123456789".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			final FileUtils.NameParts np = FileUtils.splitName(fileName);
			tempFileName = String.format("%s_%s%s", np.name, String.valueOf(System.nanoTime()), TextUtils.isEmpty(np.extension) ? "" : ("." + np.extension));
		}

		log.debug(">>>>>>>>>>>>>>> relay rdataBInherit:" + rdataBInherit);
		log.debug(">>>>>>>>>>>>>>> relay rdataBUpload:" + rdataBUpload);
		log.debug(">>>>>>>>>>>>>>> relay rdataBCompress:" + rdataBCompress);
		log.debug(">>>>>>>>>>>>>>> relay rdataSzFileName:" + fileName);
		log.debug(">>>>>>>>>>>>>>> relay tempFileName:" + tempFileName);


		// Checked before the agreement prompt and before any reply, so a disabled feature returns
		// without answering the relay.
		if (FeatureFlags.isDisabled(activity.getSettings().getFeatureFlags(), FeatureSet.Feature.FileTransfer))
		{
			log.warn("========================================================================");
			log.warn("feature [file transfer] disabled. ");
			log.warn("========================================================================");
			return;
		}

		// file trans agrement
		if (agree(this.hashCode(), 4, fileName) == false) {
			log.debug("file agrement failed!! closing...");
			return;
		}



		// write responce
		{
			// The response echoes the three flags and the raw 520-byte name field unchanged;
			// completeCommand fills in the header with command 16.
			resetWriteBuffer();
			writeBuffer.position(PacketCodec.COMMAND_HEADER_LENGTH);
			writeBuffer.put(rdataBInherit);
			writeBuffer.put(rdataBUpload);
			writeBuffer.put(rdataBCompress);
			writeBuffer.put(rdataSzFileName);

			int position = writeBuffer.position();
			byte[] buffer = writeBuffer.array();
			PacketCodec.completeCommand(writeBuffer, buffer, position, 16);

			// write to relay
			output.write(buffer, 0, position);
		}
		// file send success
		input.readFully(readBuffer, 0, PacketCodec.COMMAND_HEADER_LENGTH);
		// The reply's content is only logged; its body is read so the file data starts at the next
		// byte.
		CommandHeader reply = PacketCodec.parseCommandHeader(readBuffer);
		log.debug(">>>>>>>>>>>>>>> relay read " + reply.toString());

		// body length is taken from the reply's own header
		if (reply.bodyLength > 0) {
			input.readFully(readBuffer, PacketCodec.COMMAND_HEADER_LENGTH, reply.bodyLength);
		}


		// copy stream
		byte[] buffer = new byte[8192];
		// create out stream
		String path = destDir;
		// For "DesktopDir/sub", substring(10) strips the ten characters of "DesktopDir", giving
		// the Downloads path plus "/sub". Plain "DesktopDir" maps to Downloads itself, which is
		// created just above.
		if (path.startsWith("DesktopDir")) {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

			if (!dir.exists()) {
				dir.mkdirs();
			}

			path = dir.getPath() + path.substring(10, path.length());

			// The extra subdirectory is created only when destDir carries a suffix after
			// "DesktopDir".
			if (!destDir.equals("DesktopDir")) {
				dir = new File(path);
				if (!dir.exists())
					dir.mkdirs();
			}
		}

		// Both names are checked because the data is written under the temporary name and then
		// renamed to the requested one.
		if (!isWithin(path, tempFileName) || !isWithin(path, fileName)) {
			log.warn("file name outside destination directory: " + fileName);
			return;
		}
		// An existing file with this name is truncated.
		outputStream = new FileOutputStream(path + File.separator + tempFileName);

		int read;
		// There is no length field; the copy runs until the relay ends the stream, so the file
		// holds exactly the bytes received.
		while ((read = input.read(buffer)) != -1) {
			outputStream.write(buffer, 0, read);
		}
		log.debug("path[" + path + "]");

		// 로그블럭 이벤트 전송
		Message msg = activity.getHandler().obtainMessage(ArcActivity.MSG_FILE_TRANSFER_LOG);
		FileTransferLogBean bean = new FileTransferLogBean();

		if (destDir.startsWith("DesktopDir")) {
			bean.setFilePath(path + File.separator + fileName);
		}

		// The stream must be closed before the rename below.
		if (outputStream != null) {
			outputStream.close();
			outputStream = null;
		}

		// Defaults to true, so when no temporary name is used the log event is always sent.
		boolean isRenamed = true;

		if(!fileName.equals(tempFileName))
		{
			// Rename the file
			final File tempFile = new File(path + File.separator + tempFileName);
			final File orgFile = new File(path + File.separator + fileName);
			// renameTo reports failure by returning false rather than throwing. In that case the
			// temporary file stays on disk, a dialog shows both paths, and no log event is sent.
			isRenamed = tempFile.renameTo(orgFile);

			if (!isRenamed)
			{
				// if rename failed, notify to user
				Intent intent = new Intent(this.activity, BaseDisplayAlertDialogActivity.class);
				intent.putExtra("type", 4);
				intent.putExtra("title", this.activity.getString(R.string.file_rename_failed_title));
				intent.putExtra("message", this.activity.getString(R.string.file_rename_failed_message, orgFile.getName(), tempFile.getName(), tempFile.getAbsolutePath()));
				intent.putExtra("orgfilePath", orgFile.getAbsolutePath());
				intent.putExtra("tempfilePath", tempFile.getAbsolutePath());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.activity.startActivity(intent);
			}

			log.debug("\t renamed ? " + isRenamed);
			log.debug("\t temp : " + tempFile.getAbsolutePath());
			log.debug("\t org : " + orgFile.getAbsolutePath());
		}

		// The log event is sent only when the file ended up under its requested name.
		if (isRenamed)
		{
			bean.setReceived(true);
			bean.setMessage(String.format(this.activity.getString(R.string.file_receive_log_format), fileName));
			bean.setShortMessage(String.format(this.activity.getString(R.string.file_receive_log_format), ""));
			bean.setFileName(fileName);
			bean.setDetail(String.format(this.activity.getString(R.string.file_receive_path_format), path + File.separator + fileName));
			bean.setFilePath(path + File.separator + fileName);
			msg.obj = bean;
			msg.sendToTarget();
		}
	}
}

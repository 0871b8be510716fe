/*
 * Serves one file from a directory to the relay. process() performs the same registration and
 * single-command read as the receiving side, and command 16 leads into sendFileTransfer. That
 * method parses the requested name, asks for agreement, checks that the name stays under destDir
 * and posts a "sent" log event. It then replies with the echoed request plus the file's size,
 * times and attributes, consumes the relay's reply header, and streams the file's bytes to the
 * output until end of file. The input stream lives in a field so close() can release it.
 */
package relay;

import android.os.Message;

import com.ahranta.android.arc.ArcActivity;
import com.ahranta.android.arc.R;
import com.ahranta.android.arc.common.FileTransferLogBean;

import protocol.PacketCodec;
import protocol.PacketCodec.CommandHeader;
import protocol.PacketCodec.RegInfoHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import util.FileUtils;

public class FileSender extends RelaySession
{
	/**
	 * Opened only after the handshake completes; close() releases it.
	 */
	FileInputStream inputStream;
	/**
	 * The source directory, used exactly as given, with no "DesktopDir" mapping on this side.
	 */
	String destDir = null;


	public FileSender(ArcActivity activity, RelaySession session, String host, RelayConfig relayConfig, String destDir) {
		super(activity, session, host, relayConfig);
		this.destDir = destDir;
	}


	@Override
	public void close() {
		super.close();
		// A failure while closing the file is ignored, so close() never throws for it.
		try {
			if(this.inputStream != null)
				this.inputStream.close();
		} catch (IOException e) {
		}
	}


	@Override
	protected void process() {
		try {
			// Registration must finish before the command is read; any exception below ends the
			// session with only a log entry.
			sendRegInfo();
			readRegInfo();

			input.readFully(readBuffer, 0, PacketCodec.COMMAND_HEADER_LENGTH);
			CommandHeader commandHeader = PacketCodec.parseCommandHeader(readBuffer);
			log.debug(">>>>>>>>>>>>>>> relay read " + commandHeader.toString());

			if (commandHeader.bodyLength > 0) {
				// Reads the body just after the header so sendFileTransfer can parse from
				// COMMAND_HEADER_LENGTH.
				input.readFully(readBuffer, PacketCodec.COMMAND_HEADER_LENGTH, commandHeader.bodyLength);
			}

			// 16: file transfer info command
			if(commandHeader.commandID == 16)
			{
				log.debug(">>>>>>>>>>>>>>> commandFtcFileTransInfo");
				sendFileTransfer(commandHeader);
			}
		}
		catch (Exception e) {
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

		// The uuid follows the REG_HEADER_LENGTH-byte header, so this position is the full packet
		// length passed to completeRegInfo and written.
		int position = writeBuffer.position();

		byte[] buffer = writeBuffer.array();
		PacketCodec.completeRegInfo(writeBuffer, buffer, position, (byte) -15);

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
	 * Canonical paths resolve ".." first. For dir "/src", name "../etc/x" resolves outside "/src/"
	 * and is rejected, and an empty name equals the base and is rejected too.
	 */
	private static boolean isWithin(String dir, String name) throws IOException {
		String base = new File(dir + File.separator).getCanonicalPath();
		String target = new File(dir + File.separator + name).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return !target.equals(base) && target.startsWith(prefix);
	}

	private void sendFileTransfer(CommandHeader commandHeader) throws IOException {
		// read major command
		final int FILE_NAME_LENGTH = 520;

		ByteBuffer bb = ByteBuffer.wrap(readBuffer);
		bb.position(PacketCodec.COMMAND_HEADER_LENGTH);
		// The same layout as the request: three flag bytes, then a 520-byte name field, with trim
		// removing NUL padding.
		byte rdataBInherit = bb.get();
		byte rdataBUpload = bb.get();
		byte rdataBCompress = bb.get();
		byte[] rdataSzFileName = new byte[FILE_NAME_LENGTH];
		bb.get(rdataSzFileName);
		String fileName = new String(rdataSzFileName).trim();

		log.debug(">>>>>>>>>>>>>>> read rdataBInherit:" + rdataBInherit);
		log.debug(">>>>>>>>>>>>>>> read rdataBUpload:" + rdataBUpload);
		log.debug(">>>>>>>>>>>>>>> read rdataBCompress:" + rdataBCompress);
		log.debug(">>>>>>>>>>>>>>> read rdataSzFileName:" + fileName);

		// file trans agrement
		if(agree(this.hashCode(), 5, fileName) == false)
		{
			log.debug("file agrement failed!! closing...");
			return;
		}

		// A name that resolves outside destDir ends the transfer before any file is opened or any
		// reply is written.
		if (!isWithin(destDir, fileName))
		{
			log.warn("file name outside source directory: " + fileName);
			return;
		}

		// 로그블럭 이벤트 전송
		Message msg = activity.getHandler().obtainMessage(ArcActivity.MSG_FILE_TRANSFER_LOG);
		FileTransferLogBean bean = new FileTransferLogBean();
		bean.setReceived(false);
		bean.setMessage(String.format(this.activity.getString(R.string.file_send_log_format), fileName));
		bean.setShortMessage(String.format(this.activity.getString(R.string.file_send_log_format), ""));
		bean.setFileName(fileName);
		bean.setDetail(String.format(this.activity.getString(R.string.file_send_path_format), destDir + File.separator + fileName));
		msg.obj = bean;
		msg.sendToTarget();

		// write responce
		{
			resetWriteBuffer();
			writeBuffer.position(PacketCodec.COMMAND_HEADER_LENGTH);
			writeBuffer.put(rdataBInherit);
			writeBuffer.put(rdataBUpload);
			writeBuffer.put(rdataBCompress);
			writeBuffer.put(rdataSzFileName);

			// After the echoed name come one int, three longs and six ints (52 bytes), filled from
			// the file's stats with fixed zeros in four of the int slots.
			File file = new File(destDir + File.separator + fileName);
			FileUtils.FileStats stat = FileUtils.getStats(file);
			writeBuffer.putInt(stat.creationTime);
			writeBuffer.putLong(stat.fileSize);
			writeBuffer.putLong(stat.lastAccessTime);
			writeBuffer.putLong(stat.lastModifiedTime);
			writeBuffer.putInt(0x0);
			writeBuffer.putInt(stat.lastModifiedHigh);
			writeBuffer.putInt(stat.attributes);
			writeBuffer.putInt(0x0);
			writeBuffer.putInt(0x0);
			writeBuffer.putInt(0x0);

			// The position now covers the header, the name block and the stat fields, so it gives
			// the packet length.
			int position = writeBuffer.position();
			byte[] buffer = writeBuffer.array();
			PacketCodec.completeCommand(writeBuffer, buffer, position, 16);

			// write to relay
			output.write(buffer, 0, position);
		}

		// file send success
		input.readFully(readBuffer, 0, PacketCodec.COMMAND_HEADER_LENGTH);
		CommandHeader reply = PacketCodec.parseCommandHeader(readBuffer);
		log.debug(">>>>>>>>>>>>>>> relay read " + reply.toString());

		// body length is taken from the reply's own header
		if (reply.bodyLength > 0)
		{
			// The reply's body is consumed so the stream is clear before the raw file data is
			// sent.
			input.readFully(readBuffer, PacketCodec.COMMAND_HEADER_LENGTH, reply.bodyLength);
		}

		// copy stream
		byte[] buffer = new byte[8192];

		// If the file is missing, the FileNotFoundException reaches process() and is only logged.
		inputStream = new FileInputStream(destDir + File.separator + fileName);

		int read;
		// The bytes go out raw, with no framing or length, matching the receiving side, which
		// reads until the stream ends.
		while ((read = inputStream.read(buffer)) != -1) {
			output.write(buffer, 0, read);
		}
	}
}

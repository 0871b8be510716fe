// Stand-in for the relay server and the remote peer (a support viewer on another machine): listens
// on a loopback port, takes one agent's registration and answers it, then plays the peer's part in
// one job (receive, send or media) and prints what it sent and received. Wire format: README.md.
package peer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RelayPeer extends Thread
{
    private static final int FILE_TRANSFER_INFO = 16;
    private static final int INFO_LENGTH = 3 + 520;
    private static final int STATS_LENGTH = 52;

    private final ServerSocket server;
    private final String job;
    private final String fileName;
    private final byte[] data;
    private final int mode;

    /** The type of the agent's registration; 0 until it registers. */
    public volatile int registrationType;
    /** receive: the transfer info that the agent echoed. */
    public volatile byte[] echo;
    /** send: the file size in the agent's stats; -1 until they come. */
    public volatile long statSize = -1;
    /** send: the file's bytes as the agent streamed them. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** receive and send: the body length of the success reply; the transfer info's by default. */
    public volatile int replyLength = INFO_LENGTH;

    /**
     * @param fileName receive: the name offered; send: the name asked for
     * @param data receive: the file's bytes; media: the 16-bit PCM stream
     * @param mode media: 1 audio, 2 audio/video
     */
    public RelayPeer(String job, String fileName, byte[] data, int mode) throws IOException
    {
        super("relay-peer");
        this.job = job;
        this.fileName = fileName;
        this.data = data;
        this.mode = mode;
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /**
     * Stops a peer that still waits for the agent.
     */
    public void close() throws IOException
    {
        server.close();
    }

    /**
     * A 440 Hz tone as 16-bit little-endian PCM.
     */
    public static byte[] tone(int sampleRate, int channels, int seconds)
    {
        ByteBuffer pcm = ByteBuffer.allocate(sampleRate * channels * 2 * seconds).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++)
        {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i / channels) / sampleRate));
            pcm.putShort(sample);
        }
        return pcm.array();
    }

    @Override
    public void run()
    {
        try (ServerSocket listening = server; Socket socket = server.accept())
        {
            socket.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[10];
            in.readFully(header);
            byte[] body = new byte[ByteBuffer.wrap(header).getInt(0)];
            in.readFully(body);
            registrationType = header[4];
            print("registration type " + header[4] + ", uuid " + hex(body));
            out.write(header);
            out.write(body);

            if (job.equals("receive"))
            {
                out.write(transferInfo());
                byte[] answer = new byte[16 + INFO_LENGTH];
                in.readFully(answer);
                echo = answer;
                print("echo: command " + ByteBuffer.wrap(answer).getInt(0) + ", name " + name(answer));
                out.write(reply());
                out.write(data);
                print("sent " + data.length + " bytes");
            }
            else if (job.equals("send"))
            {
                out.write(transferInfo());
                byte[] answer = new byte[16 + INFO_LENGTH + STATS_LENGTH];
                in.readFully(answer);
                statSize = ByteBuffer.wrap(answer).getLong(16 + INFO_LENGTH + 4);
                print("stats of " + name(answer) + ": size " + statSize);
                out.write(reply());
                in.transferTo(received);
                print("received " + received.size() + " bytes");
            }
            else
            {
                print("begin " + in.read());
                out.write(mode);
                out.write(data);
                print("sent mode " + mode + " and " + data.length + " bytes of PCM");
            }
            socket.shutdownOutput();
            in.transferTo(OutputStream.nullOutputStream());
            print("agent closed");
        }
        catch (IOException e)
        {
            print("ended: " + e);
        }
    }

    private byte[] transferInfo()
    {
        ByteBuffer packet = ByteBuffer.allocate(16 + INFO_LENGTH);
        packet.putInt(FILE_TRANSFER_INFO).putInt(INFO_LENGTH);
        packet.position(16 + 3);
        packet.put(fileName.getBytes(StandardCharsets.UTF_8));
        return packet.array();
    }

    private byte[] reply()
    {
        byte[] packet = Arrays.copyOf(transferInfo(), 16 + replyLength);
        ByteBuffer.wrap(packet).putInt(4, replyLength);
        return packet;
    }

    private static String name(byte[] packet)
    {
        return new String(packet, 16 + 3, 520, StandardCharsets.UTF_8).trim();
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder digits = new StringBuilder();
        for (byte b : bytes)
        {
            digits.append(String.format("%02x", b));
        }
        return digits.toString();
    }

    private static void print(String line)
    {
        System.out.println("peer: " + line);
    }
}

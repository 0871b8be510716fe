/*
 * Reads raw PCM from the encoder's input stream on its own thread and writes it to a streaming
 * AudioTrack built from the decode format read at start. The running flag is shared between the
 * caller and the play thread. stop() clears it, the loop checks it before each read, and the
 * thread clears it again when it ends. isRunning therefore turns false after stop, at end of
 * stream and on a read error.
 */
package media;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.apache.log4j.Logger;

import java.io.IOException;

/**
 * Plays the remote stream (16-bit PCM at the encoder's decode format) on an AudioTrack until the
 * stream ends or stop() is called.
 */
public class AudioPlayer
{
    private static final Logger log = Logger.getLogger(AudioPlayer.class);

    private final AudioEncoder encoder;
    /**
     * Volatile, because stop() and isRunning() run on other threads than the play loop.
     */
    private volatile boolean running;

    public AudioPlayer(AudioEncoder encoder)
    {
        this.encoder = encoder;
    }

    /**
     * Plays on a thread of its own; nothing, when the settings have playing off.
     */
    public void start()
    {
        if (!encoder.settings.playEnabled)
        {
            return;
        }
        running = true;
        // Set before the thread starts, so isRunning is already true when start returns.
        new Thread(this::play, "audio-player").start();
    }

    public void stop()
    {
        running = false;
    }

    public boolean isRunning()
    {
        return running;
    }

    private void play()
    {
        int rate = encoder.getDecodeFormat().decodeSampleRate;
        int channels = encoder.getDecodeFormat().decodeChannels;
        // 16-bit samples give two bytes per channel, so 4 bytes per stereo frame and 2 per mono
        // frame.
        int frameSize = 2 * channels;
        // Any channel count other than 2 plays as mono, while frameSize above still uses the given
        // count.
        AudioFormat format = new AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(rate)
            .setChannelMask(channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO)
            .build();
        // Never below 4096 bytes: a platform minimum of 3200 gives 4096, which holds 1024 stereo
        // frames. A negative error code from getMinBufferSize also yields 4096.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(rate, format.getChannelMask(),
            AudioFormat.ENCODING_PCM_16BIT), 4096);
        AudioTrack track = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            .setAudioFormat(format)
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build();
        byte[] buffer = new byte[bufferSize];
        // Only whole frames go to the track; a partial frame waits at the front of the buffer.
        int pending = 0;
        try
        {
            track.play();
            int read;
            // Each read fills only the space behind the carried-over bytes; stop() takes effect
            // once the current read returns.
            while (running && (read = encoder.params.input.read(buffer, pending, buffer.length - pending)) != -1)
            {
                pending += read;
                // With stereo (frameSize 4) and pending 10, whole is 8: 8 bytes go to the track,
                // the 2 left over move to the front and pending becomes 2.
                int whole = pending - pending % frameSize;
                track.write(buffer, 0, whole);
                System.arraycopy(buffer, whole, buffer, 0, pending - whole);
                pending -= whole;
            }
        }
        catch (IOException e)
        {
            // Errors that arrive after stop() are not logged.
            if (running)
            {
                log.error("audio stream", e);
            }
        }
        finally
        {
            // Runs on every exit, so the track is always stopped and released and running reads
            // false afterwards.
            track.stop();
            track.release();
            running = false;
        }
    }
}

/*
 * Keeps a media session's settings, its stream pair and the format of the remote stream, which
 * AudioPlayer reads when it starts. Nothing is encoded here: the constructor keeps only the
 * params, and setFormat writes the decode format that getDecodeFormat returns by reference. play()
 * reads that format once, so a later setFormat does not change a running track.
 */
package media;

import android.content.Context;
import android.os.Handler;

/**
 * The audio settings and formats of a media session, and its streams.
 */
public class AudioEncoder
{
    public static final class Settings
    {
        public boolean playEnabled;
        public boolean recordEnabled;
        public boolean videoEnabled;
        public boolean loopbackEnabled;
    }

    /**
     * The format of the remote stream: 16-bit PCM at this rate and channel count.
     */
    public static final class DecodeFormat
    {
        public int decodeSampleRate;
        public int decodeChannels;
    }

    final AudioConfig.Params params;
    /**
     * A single instance; getDecodeFormat hands out this object itself, so callers see later
     * setFormat writes.
     */
    private final DecodeFormat decodeFormat = new DecodeFormat();
    /**
     * Starts with every switch off, so a player started before configure() plays nothing.
     */
    Settings settings = new Settings();

    /**
     * @param sender whether this side records and sends; MediaRelay only plays and passes false
     */
    public AudioEncoder(Context context, Handler handler, boolean sender, AudioConfig.Params params)
    {
        this.params = params;
    }

    public void configure(Settings settings)
    {
        this.settings = settings;
    }

    /**
     * Sets the format; the remote stream is taken to match it until the decode format is set
     * apart. Only playing is done here, so the local (recording) side keeps no format.
     */
    public void setFormat(int format, int sampleRate, int channels)
    {
        // The format argument is not kept; setFormat(f, 16000, 2) gives a decode format of 16000
        // Hz and 2 channels whatever f is.
        decodeFormat.decodeSampleRate = sampleRate;
        decodeFormat.decodeChannels = channels;
    }

    public DecodeFormat getDecodeFormat()
    {
        return decodeFormat;
    }
}

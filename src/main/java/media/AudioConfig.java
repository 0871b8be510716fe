/*
 * Holds the pair of streams that a media session hands to its encoder and player; the fields are
 * public and are set after construction, so both stay null until the caller fills them.
 */
package media;

import java.io.DataInputStream;
import java.io.OutputStream;

public final class AudioConfig
{
    /**
     * The streams of a media session: the remote stream is read from input; output goes back to
     * the peer.
     */
    public static final class Params
    {
        public DataInputStream input;
        public OutputStream output;
    }
}

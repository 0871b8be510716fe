/*
 * Checks each relay job end to end through ArcHost.run: the activity, the real session classes and
 * the peer thread all run in one process. Each test then checks what the peer recorded, what
 * landed on disk, what reached the AudioTrack and what the log view shows. JUnit builds a new
 * instance per test, so each test gets its own ArcHost with empty dialog titles and track counts.
 */
package com.ahranta.android.arc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import peer.RelayPeer;

/**
 * Each job as the start runs it: ArcActivity and the real session against the stand-in peer.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayJobsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ArcHost host = new ArcHost();
    private final byte[] content = new byte[5000];

    {
        // Seed 7 makes content the same 5000 bytes on every run, so a failing comparison can be
        // reproduced.
        new Random(7).nextBytes(content);
    }

    @Test
    public void receivesFileIntoDownloadsSubfolder() throws Exception
    {
        RelayPeer peer = new RelayPeer("receive", "report.pdf", content, 0);
        // The dir "DesktopDir/sub" is expected to land under the public Downloads directory as
        // "sub", as the path built below shows.
        String log = host.run("receive", "DesktopDir/sub", peer, true, 20);

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sub/report.pdf");
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        // Exactly one entry: nothing else was written beside the received file.
        assertEquals(1, file.getParentFile().list().length);
        assertEquals("File received: report.pdf\nSaved to " + file.getPath() + "\n", log);
        // Both values are compared as the peer recorded them from the session's packets, pinning
        // the registration type and one reply byte.
        assertEquals(-15, peer.registrationType);
        assertEquals(16, peer.echo[3]);
    }

    @Test
    public void refusedReceiveWritesNothing() throws Exception
    {
        RelayPeer peer = new RelayPeer("receive", "report.pdf", content, 0);
        // Answering no must give one dialog, no reply recorded by the peer (echo stays null),
        // nothing written and an empty log.
        String log = host.run("receive", folder.getRoot().getPath(), peer, false, 20);

        assertEquals(Collections.singletonList("File transfer"), host.dialogs);
        assertNull(peer.echo);
        assertEquals(0, folder.getRoot().list().length);
        assertEquals("", log);
    }

    @Test
    public void receivedNameClimbingOutOfDirIsNotWritten() throws Exception
    {
        File dir = folder.newFolder("in");
        // A name with ".." must not leave dir: the temporary root still holds only "in", and "in"
        // stays empty.
        RelayPeer peer = new RelayPeer("receive", "../x.txt", content, 0);
        host.run("receive", dir.getPath(), peer, true, 20);

        assertEquals(Arrays.asList("in"), Arrays.asList(folder.getRoot().list()));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void sendsFile() throws Exception
    {
        Files.write(folder.newFile("report.pdf").toPath(), content);
        // A send job reads the file from disk, so the peer is given no data.
        RelayPeer peer = new RelayPeer("send", "report.pdf", null, 0);
        String log = host.run("send", folder.getRoot().getPath(), peer, true, 20);

        // The size the peer recorded and the bytes it received must both match the file on disk.
        assertEquals(content.length, peer.statSize);
        assertArrayEquals(content, peer.received.toByteArray());
        assertEquals("File sent: report.pdf\nSent from " + folder.getRoot().getPath() + "/report.pdf\n", log);
    }

    @Test
    public void sentNameClimbingOutOfDirIsNotSent() throws Exception
    {
        Files.write(folder.newFile("secret.txt").toPath(), content);
        // For a name outside dir, the peer must record -1 and receive no bytes.
        RelayPeer peer = new RelayPeer("send", "../secret.txt", null, 0);
        host.run("send", folder.newFolder("out").getPath(), peer, true, 20);

        assertEquals(-1, peer.statSize);
        assertEquals(0, peer.received.size());
    }

    @Test
    public void replyWithoutBodyLeavesFileBytesWhole() throws Exception
    {
        RelayPeer peer = new RelayPeer("receive", "report.pdf", content, 0);
        // With replyLength 0 the file must still arrive whole; the second half below repeats the
        // check for a send job.
        peer.replyLength = 0;
        host.run("receive", folder.getRoot().getPath(), peer, true, 20);
        assertArrayEquals(content, Files.readAllBytes(new File(folder.getRoot(), "report.pdf").toPath()));

        File out = folder.newFolder("out");
        Files.write(new File(out, "report.pdf").toPath(), content);
        peer = new RelayPeer("send", "report.pdf", null, 0);
        peer.replyLength = 0;
        host.run("send", out.getPath(), peer, true, 20);
        assertArrayEquals(content, peer.received.toByteArray());
    }

    @Test
    public void playsAudioAfterPermissionDialog() throws Exception
    {
        byte[] pcm = RelayPeer.tone(16000, 2, 2);
        RelayPeer peer = new RelayPeer("media", null, pcm, 1);
        // A null dir is passed as the extra; the media session is built without one.
        host.run("media", null, peer, true, 20);

        // Nothing is granted beforehand, so the microphone dialog appears, ArcHost clicks yes and
        // grants the request.
        assertEquals(Collections.singletonList("Microphone"), host.dialogs);
        assertEquals(-12, peer.registrationType);
        // Every PCM byte reached the track, so carrying partial frames in AudioPlayer lost
        // nothing.
        assertEquals(pcm.length, host.trackBytes);
        assertEquals("16000 Hz, 2 channels", host.trackFormat);
        assertFalse(host.activity.session.isAlive());
    }

    @Test
    public void audioVideoNoticeShownWhenPermissionWasGranted() throws Exception
    {
        // Granted up front, so the audio and video notice is the only dialog and no permission
        // request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RelayPeer peer = new RelayPeer("media", null, RelayPeer.tone(16000, 2, 1), 2);
        host.run("media", null, peer, true, 20);

        assertEquals(Collections.singletonList("Audio and video"), host.dialogs);
    }

    @Test
    public void refusedPermissionNeverRegisters() throws Exception
    {
        RelayPeer peer = new RelayPeer("media", null, RelayPeer.tone(16000, 2, 1), 1);
        // Answering no with only 2 seconds to run: the session must not register, no audio plays,
        // and its thread has ended by the end of run.
        host.run("media", null, peer, false, 2);

        assertEquals(0, peer.registrationType);
        assertEquals(0, host.trackBytes);
        assertFalse(host.activity.session.isAlive());
    }

    @Test
    public void startAppliesConfiguredLogging()
    {
        // Reset first, so the checks see only what the activity applies and not appenders left by
        // earlier tests.
        LogManager.resetConfiguration();
        // No extras: onCreate applies the logging and returns before making a session.
        Robolectric.buildActivity(ArcActivity.class).setup();

        Logger root = Logger.getRootLogger();
        assertEquals(Level.INFO, root.getLevel());
        assertTrue(root.getAppender("arc-m") != null);
        // With the root at INFO, loggers that inherit its level have debug off.
        assertFalse(Logger.getLogger(relay.RelaySession.class).isDebugEnabled());
    }
}

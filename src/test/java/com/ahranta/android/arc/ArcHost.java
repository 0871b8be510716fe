/*
 * Drives the app from the test side under Robolectric. run() starts the peer thread and builds
 * ArcActivity with extras that point at it on 127.0.0.1. It then idles the main looper itself, so
 * handler messages and activity starts posted from the session thread actually run. Between idles
 * it builds each activity the app started and clicks through its dialog, recording titles in
 * dialogs. AudioTrack writes are tallied through a shadow listener into trackBytes and
 * trackFormat, which RelayJobsTest reads afterwards along with activity.
 */
package com.ahranta.android.arc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import peer.RelayPeer;

/**
 * The host's part under Robolectric, for the README's start command (start()) and the tests
 * (run()): launches ArcActivity for one job against the stand-in peer, launches the activities
 * that the app starts and answers their dialogs as a person would (yes, or no when told), grants
 * RECORD_AUDIO when asked, runs the main looper until the session ends or the time is up, then
 * leaves the app and prints its log view.
 */
@RunWith(RobolectricTestRunner.class)
public class ArcHost
{
    /**
     * The uuid extra of every run, so the session thread is named "relay-" followed by it.
     */
    static final String UUID = "6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b";

    /** The titles of the dialogs shown, in order. */
    final List<String> dialogs = new ArrayList<>();
    /** What reached the AudioTrack: bytes, and the format of the last write. */
    volatile int trackBytes;
    /**
     * Volatile like trackBytes, since the listener runs on the player thread that writes to the
     * track.
     */
    volatile String trackFormat;
    ArcActivity activity;

    @Test
    public void start() throws Exception
    {
        // System properties pick the job and its inputs (relay, name, file, dir, answer, mode,
        // seconds and granted), each with the default shown.
        String job = System.getProperty("relay", "receive");
        String name = System.getProperty("name");
        byte[] data = null;
        if (job.equals("receive"))
        {
            // A receive job offers this file's bytes, named after the file unless a name is given.
            File file = new File(System.getProperty("file", "README.md"));
            data = Files.readAllBytes(file.toPath());
            name = name != null ? name : file.getName();
        }
        else if (job.equals("media"))
        {
            data = RelayPeer.tone(16000, 2, 3);
        }
        // Granting ahead of the run changes which dialog a media job shows, as the notice test
        // checks.
        if (Boolean.getBoolean("granted"))
        {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        }
        RelayPeer peer = new RelayPeer(job, name, data, Integer.getInteger("mode", 1));
        // Any answer other than "no" clicks yes.
        String log = run(job, System.getProperty("dir", "target"), peer,
            !"no".equals(System.getProperty("answer")), Integer.getInteger("seconds", 30));
        System.out.println("log view:\n" + log);
    }

    String run(String job, String dir, RelayPeer peer, boolean yes, int seconds) throws Exception
    {
        // Registered before the session starts, so no track write is missed.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            trackBytes += bytes.length;
            trackFormat = format.getSampleRate() + " Hz, " + format.getChannelCount() + " channels";
        });
        // The peer starts before the activity, so the session has something to connect to.
        peer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArcActivity.class)
            .putExtra("relay", job).putExtra("uuid", UUID).putExtra("dir", dir)
            .putExtra("host", "127.0.0.1").putExtra("port", peer.getPort());
        // setup() runs onCreate through onResume, so the session thread has already started when
        // it returns.
        ActivityController<ArcActivity> app = Robolectric.buildActivity(ArcActivity.class, intent).setup();
        activity = app.get();
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Stops when the session thread ends or time runs out; in the second case the session
        // keeps running until destroy closes it.
        while (activity.session.isAlive() && System.currentTimeMillis() < end)
        {
            idle();
            // Each pass handles at most one started activity; any others wait for the next pass,
            // 10 ms later.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The system's permission prompt (no component) is answered in answer()
            if (started != null && started.getComponent() != null)
            {
                // asSubclass throws if the started component is not an Activity.
                answer(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started, yes);
            }
            Thread.sleep(10);
        }
        // A last idle delivers log messages that the session posted just before it ended.
        idle();
        String log = ((TextView) activity.findViewById(R.id.log)).getText().toString();
        // destroy runs onDestroy, which closes the session; the loop below then gives its thread
        // up to 5 seconds to end.
        app.pause().stop().destroy();
        for (long wait = System.currentTimeMillis() + 5000; activity.session.isAlive() && System.currentTimeMillis() < wait; )
        {
            idle();
            Thread.sleep(10);
        }
        peer.close();
        peer.join(5000);
        if (job.equals("media"))
        {
            System.out.println("track: " + trackBytes + " bytes" + (trackFormat == null ? "" : " at " + trackFormat));
        }
        return log;
    }

    private void answer(Class<? extends Activity> type, Intent intent, boolean yes)
    {
        // setup() runs onCreate, which shows the dialog, so getLatestAlertDialog returns it.
        Activity shown = Robolectric.buildActivity(type, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String title = shadowOf(dialog).getTitle().toString();
        System.out.println("dialog: " + title + ": " + shadowOf(dialog).getMessage());
        dialogs.add(title);
        Button no = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // A visible Cancel marks a question or the microphone dialog; notices have only OK, so OK
        // is clicked there even on a "no" run.
        boolean question = no.getVisibility() == View.VISIBLE;
        (yes || !question ? dialog.getButton(AlertDialog.BUTTON_POSITIVE) : no).performClick();
        System.out.println("dialog answered: " + (yes || !question ? "yes" : "no"));
        // Idling runs the click's handler, so a permission request made in answer() is recorded
        // before the check below.
        idle();
        // The request is taken from the shadow and answered as granted by calling
        // onRequestPermissionsResult directly.
        PermissionsRequest request = shadowOf(shown).getLastRequestedPermission();
        if (request != null)
        {
            // Also granted in the application, so later permission checks agree with the result
            // passed in.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            shown.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            System.out.println("granted: " + String.join(", ", request.requestedPermissions));
        }
    }

    private static void idle()
    {
        // Runs every task due on the main looper, including Handler messages posted from other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Turns an Intent into a single non-cancelable dialog and reports the answer through local
 * broadcasts, so a waiting session thread learns of it without holding this activity. onCreate
 * builds and shows the dialog. answer() either broadcasts and finishes, or, for a yes to the
 * microphone dialog, asks the system for RECORD_AUDIO and leaves finishing to
 * onRequestPermissionsResult.
 */
package com.ahranta.android.arc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Shows one dialog from the extras "type", "title" and "message", and finishes once it is answered.
 * Type 2 asks for RECORD_AUDIO and broadcasts the grant; an extra "id" makes the dialog the file
 * agreement question, whose answer is broadcast with that id; other types just inform.
 */
public class BaseDisplayAlertDialogActivity extends Activity
{
    /**
     * RelaySession.agree() registers for this action and keeps only broadcasts whose id matches
     * its own.
     */
    public static final String ACTION_FILE_AGREEMENT
        = "com.ahranta.android.arc.event.command.ACTION_FILE_AGREEMENT";
    /** As MediaRelay registers for it. */
    public static final String ACTION_PERMISSION_GRANTED_RECORD_AUDIO
        = "com.ahranta.android.arc.event.commnad.ACTION_PERMISSION_GRANTED_RECORD_AUDIO";
    public static final int TYPE_RECORD_PERMISSION = 2;
    /**
     * onRequestPermissionsResult does not check this code; answer() is the only place that
     * requests a permission.
     */
    private static final int REQUEST_RECORD_AUDIO = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final int type = intent.getIntExtra("type", 0);
        // The presence of "id", not its value, makes the dialog a question; an id of 0 still
        // counts.
        final boolean question = intent.hasExtra("id");

        // Not cancelable, so a back press cannot close the dialog; the buttons are the only way to
        // answer.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_theme)
            .setTitle(intent.getStringExtra("title"))
            .setMessage(intent.getStringExtra("message"))
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> answer(type, question, true));
        // Informational dialogs get only OK; questions and the microphone dialog also get Cancel,
        // which answers false.
        if (question || type == TYPE_RECORD_PERMISSION)
        {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> answer(type, question, false));
        }
        builder.show();
    }

    private void answer(int type, boolean question, boolean yes)
    {
        // A question's answer is broadcast for both yes and no, and the type extra is ignored in
        // that case.
        if (question)
        {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_FILE_AGREEMENT)
                .putExtra("id", getIntent().getIntExtra("id", 0))
                .putExtra("agreed", yes));
        }
        else if (type == TYPE_RECORD_PERMISSION && yes)
        {
            // Returns without finish(): the activity must stay alive to receive
            // onRequestPermissionsResult, which finishes it.
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
            return;
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty result array counts as a refusal; a refusal broadcasts nothing and the activity
        // just finishes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_PERMISSION_GRANTED_RECORD_AUDIO));
        }
        finish();
    }
}

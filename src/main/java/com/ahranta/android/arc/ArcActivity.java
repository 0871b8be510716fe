/*
 * Starts one relay session from the launching Intent and shows the session's file transfer reports
 * in a text view. onCreate applies the configuration's logging first. It then builds the
 * main-thread Handler that sessions reach through getHandler(), and only after that picks the
 * session by the relay name and starts its thread. onDestroy closes the session; the field stays
 * null when no relay is named, so the close is guarded.
 */
package com.ahranta.android.arc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.ahranta.android.arc.common.FileTransferLogBean;

import config.RemoteSupportConfig;
import net.ServerAddress;
import relay.FileReceiver;
import relay.FileSender;
import relay.MediaRelay;
import relay.RelayConfig;
import relay.RelaySession;

/**
 * The launcher. It applies the configuration's logging and starts the relay session that its
 * Intent names: extras "relay" (receive, send or media), "uuid", "dir", and "host"/"port", which
 * default to the configuration's server address.
 */
public class ArcActivity extends Activity
{
    /**
     * The only Message.what the handler accepts; msg.obj must then be a FileTransferLogBean, or
     * the cast throws ClassCastException.
     */
    public static final int MSG_FILE_TRANSFER_LOG = 8;

    private TextView logView;
    private Handler handler;
    RelaySession session;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSettings().createLogConfigBuilder().apply();
        setContentView(R.layout.activity_arc);
        logView = findViewById(R.id.log);
        // Bound to the main looper, so a session thread's log messages are appended on the UI
        // thread; messages with any other what return false and are left to the default handling.
        handler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what != MSG_FILE_TRANSFER_LOG)
            {
                return false;
            }
            FileTransferLogBean bean = (FileTransferLogBean) msg.obj;
            logView.append(bean.getMessage() + "\n" + bean.getDetail() + "\n");
            return true;
        });

        Intent intent = getIntent();
        String relay = intent.getStringExtra("relay");
        // Without a relay extra the activity shows only the empty log, and no session exists for
        // onDestroy to close.
        if (relay == null)
        {
            return;
        }
        ServerAddress server = getSettings().getServerAddress();
        // The host falls back on hasExtra, not on null; a host extra present with a null value is
        // used as null. The port falls back through getIntExtra's default, so with neither extra
        // the configuration's address is used whole.
        String host = intent.hasExtra("host") ? intent.getStringExtra("host") : server.getHost();
        RelayConfig relayConfig = new RelayConfig(intent.getIntExtra("port", server.getPort()),
            intent.getStringExtra("uuid"));
        String dir = intent.getStringExtra("dir");
        switch (relay)
        {
            case "receive":
                session = new FileReceiver(this, null, host, relayConfig, dir);
                break;
            case "send":
                session = new FileSender(this, null, host, relayConfig, dir);
                break;
            case "media":
                session = new MediaRelay(this, null, host, relayConfig);
                break;
            default:
                // An unknown relay name makes onCreate throw rather than leave the activity
                // running without a session.
                throw new IllegalArgumentException("unknown relay: " + relay);
        }
        // start(), not run(): RelaySession is a Thread, so connecting and processing happen off
        // the main thread.
        session.start();
    }

    @Override
    protected void onDestroy()
    {
        if (session != null)
        {
            // Closing ends a pending agree() wait and makes blocked socket reads fail, so the
            // session thread can end once the activity is gone.
            session.close();
        }
        super.onDestroy();
    }

    public Handler getHandler()
    {
        return handler;
    }

    public ArcConfiguration getSettings()
    {
        return RemoteSupportConfig.getInstance();
    }
}

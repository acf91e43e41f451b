/*
 * Shows a short loading screen whose content depends on the "from" string extra, then closes
 * itself after a fixed delay. For "Player" it waits 700 ms, starts PlayerActivity with the
 * "playFile" extra passed through, and finishes. For any other value it shows the plain loading
 * layout, switches the label to the connecting text for "RTSP2" or "RETRY", and finishes after 900
 * ms. A full wake lock is held between onStart and onStop.
 */
package com.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.TextView;

import com.android.player.PlayerActivity;
import com.talrinex.smarp.R;

public class LoadingActivity extends Activity {

    Handler handler;
    private PowerManager.WakeLock mWakeLock;

    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                    this.getClass().getCanonicalName());
            mWakeLock.acquire();
            Log.d("Allen", "Lock acquireWakeLock 0000");
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            Log.d("Allen", "Lock releaseWakeLock 111");
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token matches every runnable and message queued on this handler, so it covers
        // whichever of the two delayed tasks onCreate posted.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        acquireWakeLock();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "Player", "RTSP2" and "RETRY" are the values handled specially; any other string gets
        // the default loading layout and label.
        String from = getIntent().getStringExtra("from");
        if (from.equals("Player")) {
            setContentView(R.layout.activity_loading_player);
            // The no-argument Handler binds to the looper of the creating thread, so the delayed
            // runnable runs on the UI thread, where starting activities and finishing are allowed.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent player = new Intent(LoadingActivity.this, PlayerActivity.class);
                    // The file to play is read from this activity's own intent when the runnable
                    // fires, and it is forwarded unchanged.
                    player.putExtra("playFile", getIntent().getStringExtra("playFile"));
                    startActivity(player);
                    // Finishing takes the loading screen off the back stack, so pressing back in
                    // the player does not return here.
                    LoadingActivity.this.finish();
                }
            }, 700L);
        } else {
            setContentView(R.layout.activity_loading);

            // RTSP2 and RETRY both show the connecting label; other senders keep the layout's
            // default text.
            if (from.equals("RTSP2")) {
                TextView txt = (TextView) findViewById(R.id.txt_switch_resolution);
                txt.setText(R.string.connecting);
            }

            if (from.equals("RETRY")) {
                TextView txt = (TextView) findViewById(R.id.txt_switch_resolution);
                txt.setText(R.string.connecting);
            }

            // The delayed runnable is removed in onDestroy if the activity is closed early.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingActivity.this.finish();
                }
            }, 900L);
        }
    }

}

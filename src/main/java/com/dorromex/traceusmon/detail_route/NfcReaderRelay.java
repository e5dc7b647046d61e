package com.dorromex.traceusmon.detail_route;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * NFC reading for the scanner dialogs hosted by DetailRouteActivity and DetailListActivity. A
 * scanner asks for it with the local broadcast "onEnableOrDisableReadNFC" (extra "enable") and gets
 * every tag back as the local broadcast "resultScanNfc", whose "textScanned" extra is the tag id in
 * upper-case hex ("04A1B2C3"), the form a traveller's ref must have to match. Reader mode is on
 * only while it is asked for and the activity is resumed. Without an NFC adapter nothing happens.
 */
class NfcReaderRelay implements NfcAdapter.ReaderCallback {

    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    private final Activity mActivity;
    private final NfcAdapter mNfcAdapter;
    private boolean requested;
    private boolean resumed;
    private boolean readerOn;

    private final BroadcastReceiver enableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requested = intent.getBooleanExtra("enable", false);
            updateReader();
        }
    };

    NfcReaderRelay(Activity activity) {
        mActivity = activity;
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    /**
     * Called from the activity's onCreate; register and unregister stay paired.
     */
    void register() {
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(enableReceiver, new IntentFilter("onEnableOrDisableReadNFC"));
    }

    void unregister() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(enableReceiver);
    }

    void onResume() {
        resumed = true;
        updateReader();
    }

    /**
     * Reader mode may only run in the foreground, so it is switched off here and back on in
     * onResume while a scanner still asks for it.
     */
    void onPause() {
        resumed = false;
        updateReader();
    }

    private void updateReader() {
        if (mNfcAdapter == null) {
            return;
        }
        boolean on = requested && resumed;
        if (on && !readerOn) {
            mNfcAdapter.enableReaderMode(mActivity, this, READER_FLAGS, null);
        } else if (!on && readerOn) {
            mNfcAdapter.disableReaderMode(mActivity);
        }
        readerOn = on;
    }

    /**
     * Runs on a binder thread; the broadcast is sent from the main thread like the scanners' own.
     */
    @Override
    public void onTagDiscovered(final Tag tag) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("resultScanNfc");
                intent.putExtra("textScanned", tagIdToText(tag.getId()));
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
            }
        });
    }

    static String tagIdToText(byte[] id) {
        StringBuilder text = new StringBuilder();
        for (byte b : id) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}

/*
 * Takes over NFC tag dispatch for one activity and turns the text records of a scanned tag's
 * intent into a JSON string. startNdefScan enables foreground dispatch with a pending intent back
 * to the activity and marks a scan as in progress. stopNdefScan turns dispatch off again. When the
 * tag intent arrives, getRecordsFromIntent decodes its NDEF text records, or returns one of the
 * two error constants when there is nothing usable.
 */
package valmeMex.valmeMex.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * supports starting/stopping NDEF scans so that the app will hijack them
 * (other apps won't handle Ndef scan intents, only the running instance of the app)
 */
public class NFCManager {
    /**
     * These are returned as plain strings in place of JSON, so callers must compare against them
     * before parsing.
     */
    public static final String NO_RECORD_ERROR = "no records";
    public static final String GENERAL_ERROR = "error";

    private static NFCManager INSTANCE;
    private static final Object singletonLocker = new Object();

    /**
     * True only between a successful enableForegroundDispatch and stopNdefScan; it blocks a second
     * start.
     */
    private boolean mNdefScanInProgress = false;
    private NfcAdapter mNFCAdapter;

    private NFCManager() {
    }

    public static NFCManager getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new NFCManager();
                }
            }
        }

        return INSTANCE;
    }

    public void startNdefScan(Activity activity, Intent intent, int requestCode) {
        if (isNdefScanInProgress()) {
            Logger.logDebug("NFCManager: attempting to start scan while scan is in progress!");
            MixPanel.getInstance().trackEvent("NFCManager: attempting to start scan while scan is in progress!", null);
            return;
        }

        // reuse the running activity instead of creating a new one on every scan
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent that has the same
        // requestCode instead of creating a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mNFCAdapter = NfcAdapter.getDefaultAdapter(activity);

        // A device without NFC returns no adapter, and the scan flag then stays false.
        if (mNFCAdapter == null) {
            Logger.logDebug("NFC not supported");
            return;
        }

        // no filters: dispatch every tag to this activity
        mNFCAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        mNdefScanInProgress = true;
    }

    public void stopNdefScan(Activity activity) {
        // Does nothing if no adapter was ever obtained; the stored adapter is used so that the
        // same one gets disabled.
        if (mNFCAdapter != null) {
            mNFCAdapter.disableForegroundDispatch(activity);
            mNdefScanInProgress = false;
        }
    }

    public boolean isNdefScanInProgress() {
        return mNdefScanInProgress;
    }

    public String getRecordsFromIntent(Intent intent) {
        // Tags without NDEF data carry no message array, which yields NO_RECORD_ERROR.
        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMessages == null) {
            return NO_RECORD_ERROR;
        }

        NdefMessage[] messages = new NdefMessage[rawMessages.length];
        for (int i = 0; i < rawMessages.length; i++) {
            messages[i] = (NdefMessage) rawMessages[i];
        }

        JsonArray recordArray = new JsonArray();

        for (NdefMessage message : messages) {
            for (NdefRecord record : message.getRecords()) {
                try {
                    // only text records hold a status byte, a language and the text
                    if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                        continue;
                    }
                    // A text payload is laid out as a status byte, then the language code, then
                    // the text.
                    byte[] payload = record.getPayload();
                    if (payload.length == 0) {
                        // An empty text payload ends the whole call with GENERAL_ERROR and
                        // discards any records already decoded.
                        return GENERAL_ERROR;
                    }

                    /*
                     * Get the Text Encoding
                     */
                    String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                    /*
                     * Get the Language Code
                     */
                    int languageCodeLength = payload[0] & 0x3F;
                    // Bit 7 of the status byte selects UTF-16 over UTF-8, and its low six bits
                    // give the language length. For the payload 0x02 'e' 'n' 'H' 'i' the language
                    // length is 2 and the text length is 5 - 1 - 2 = 2, giving language "en" and
                    // text "Hi".
                    int recordTextLength = payload.length - 1 - languageCodeLength;
                    if (recordTextLength < 0) {
                        // A language length larger than the payload also ends the call, discarding
                        // any decoded records.
                        return GENERAL_ERROR;
                    }

                    String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
                    String recordText = new String(payload, 1 + languageCodeLength, recordTextLength, textEncoding);

                    JsonObject result = new JsonObject();
                    result.addProperty("language", languageCode);
                    result.addProperty("record", recordText);
                    recordArray.add(result);
                } catch (UnsupportedEncodingException e) {
                    // Only this record is skipped, and decoding goes on with the next one.
                    Logger.logDebugException("exception thrown while reading Ndef record", e);
                }
            }
        }

        if (recordArray.size() == 0) {
            return NO_RECORD_ERROR;
        }

        // The JSON is escaped so it can be embedded in a JavaScript string literal.
        return StringEscapeUtils.escapeEcmaScript(recordArray.toString());
    }
}

/*
 * Reads the Play install referrer once and saves the referrer URL into app preferences when the ad
 * click and install start are both known and close together. handle() opens an asynchronous
 * connection; on an OK setup the listener calls onSetupOk, which fetches the details, applies the
 * timing checks and writes the value. The connection is closed after the setup answer in either
 * case, and a RemoteException during the fetch is only printed.
 */
package education.layers.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class InstallReferrerHandler {

    private static final String TAG = "InstallReferrerHandler";
    private final Context context;
    private final InstallReferrerClient referrerClient;

    public InstallReferrerHandler(Context context) {
        this.context = context;
        // The client is built once per handler and is ended after the first setup answer that
        // handle() receives.
        this.referrerClient = InstallReferrerClient.newBuilder(this.context).build();
    }

    public void handle() {
        referrerClient.startConnection(new InstallReferrerStateListener() {
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Any other response code is dropped silently: nothing is stored and the
                // connection is not retried. The connection ends once the answer is handled.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    onSetupOk();
                }
                referrerClient.endConnection();
            }

            // Disconnects are ignored and no reconnect is attempted.
            public void onInstallReferrerServiceDisconnected() {};
        });
    }

    private void onSetupOk() {
        try {
            Log.i(TAG, "onSetupOk called!");
            ReferrerDetails response = referrerClient.getInstallReferrer();
            String referrerUrl = response.getInstallReferrer();
            long referrerClickTime = response.getReferrerClickTimestampSeconds();
            long appInstallTime = response.getInstallBeginTimestampSeconds();
            Log.i(TAG, "referrerUrl: " + referrerUrl);
            Log.i(TAG, "referrerClickTime: " + referrerClickTime);
            Log.i(TAG, "appInstallTime: " + appInstallTime);

            // Do not process if referrerClickTime / appInstallTime equals to 0
            if (referrerClickTime == 0 || appInstallTime == 0) {
                Log.i(TAG, "Referrer was ignored");
                return;
            }

            // Do not process if referrerClickTime is older than 15 minutes (900 seconds)
            if (appInstallTime - referrerClickTime > 900) {
                Log.i(TAG, "Referrer was ignored");
                return;
            }

            String KEY = "referrer";
            SharedPreferences prefs = this.context.getSharedPreferences(
                    "CapacitorStorage", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(KEY, referrerUrl);
            // commit() writes synchronously on the callback thread, and its boolean result is not
            // checked; the value replaces any earlier referrer stored under the same key.
            edit.commit();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}

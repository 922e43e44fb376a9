/*
 * Revokes the Google Drive OAuth token for the fragment's account and then disconnects Drive,
 * animating the sync button meanwhile. onPreExecute disables the button and starts its animation.
 * doInBackground fetches the token and sends it to Google's revoke endpoint. onPostExecute
 * re-enables the button with its static icon.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import java.io.IOException;

public class TokenRevokeTask extends AsyncTask<Void, Void, Void> {
    public final FavoritesFragment owner;

    public TokenRevokeTask(final FavoritesFragment owner) {
        this.owner = owner;
    }

    @Override
    public Void doInBackground(final Void... nothing) {
        try {
            final Context context = ApplicationSmartRoute.appContext;
            // getToken blocks on the network, so it runs here off the main thread; it may throw
            // the auth and IO errors caught below.
            final String accessToken = GoogleAuthUtil.getToken(context,
                    this.owner.accountName, "oauth2:https://www.googleapis.com/auth/drive.file");
            if (null != accessToken) {
                final HttpFetcher fetcher = new HttpFetcher();
                fetcher.addUrl("https://accounts.google.com/o/oauth2/revoke?token=" + accessToken);
                fetcher.connectTimeout = 500;
                fetcher.readTimeout = 10000;
                // The cached token is cleared only when the revoke request succeeds, so a failed
                // request leaves it in place.
                if (fetcher.execute()) {
                    GoogleAuthUtil.clearToken(context, accessToken);
                }
            }
        } catch (UserRecoverableAuthException userAuthException) {
            userAuthException.printStackTrace();
            userAuthException.getMessage();
        } catch (IOException transientEx) {
            transientEx.printStackTrace();
            transientEx.getMessage();
        } catch (GoogleAuthException e) {
            e.printStackTrace();
            e.getMessage();
        } finally {
            // Runs whether the revoke succeeded, failed or threw, so Drive is disconnected in
            // every case.
            this.owner.disconnectDrive();
        }
        return null;
    }

    @Override
    public void onPostExecute(final Void nothing) {
        if (!isCancelled()) {
            this.owner.syncButton.setEnabled(true);
            this.owner.syncButton.setImageResource(R.drawable.ic_popup_sync_1);
        }
    }

    @Override
    public void onPreExecute() {
        this.owner.syncButton.setEnabled(false);
        // This drawable must be an AnimationDrawable for the cast below to succeed.
        this.owner.syncButton.setImageResource(R.drawable.ic_popup_sync);
        /* Animate the sync icon while the task runs */
        ((AnimationDrawable) owner.syncButton.getDrawable()).start();
    }
}

/*
 * Signs the user in to Google Drive as one wizard page. A click first checks the GET_ACCOUNTS
 * permission on Android M and later. Once it is granted, the click opens the account chooser. The
 * chosen account name is stored in the page data and set on the shared credential. GetUserTask
 * then fetches the Drive About resource in the background and reports the user's display name
 * through onSuccess, while every failure path calls onFail.
 */
package com.velvatra.superexplorer2.plugins.cloud.drive;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.wizard.ui.SingleButtonFragment;
import com.velvatra.superexplorer2.common.wizard.ui.WizardFragment;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;

import java.util.Arrays;

public class DriveLoginFragment extends SingleButtonFragment{
    
    /**
     * A single request code serves the account chooser, the auth-recovery intent and the Play
     * services error dialog, so all of their results arrive in the same onActivityResult case.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 99999919;
    /**
     * Created in onCreate with the DRIVE scope. It gets an account only after the chooser returns,
     * and GetUserTask reads it from its worker thread.
     */
    GoogleAccountCredential mCredential;
    
    /**
     * Builds the page through WizardFragment.create, passing the key and a "message" argument that
     * holds the localized Drive login text. The cast relies on create returning an instance of the
     * class it is given.
     */
    public static DriveLoginFragment create(String key){
        Bundle args = new Bundle();
        args.putString("message", ResUtils.getString(R.string.login_to_google_drive));
        return (DriveLoginFragment) WizardFragment.create(key, DriveLoginFragment.class, args);
    }

   
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mCredential = GoogleAccountCredential.usingOAuth2(
            getActivity(), Arrays.asList(DriveScopes.DRIVE));
    }

   
    @Override
    public void onActivityResult(
        int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Only REQUEST_ACCOUNT_PICKER is handled here; any other request code gets only the
        // superclass handling.
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled or failed chooser gets the same failure message as a result that
                // carries no account name.
                if (resultCode == Activity.RESULT_OK) {
                    String accountName =
                        data.getStringExtra(
                            AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // Stored under "password"; DriveWizard.onPageUpdate copies this key into
                        // the descriptor's password.
                        mPage.getData().putString("password", accountName);
                        // The account must be set before the task starts, because doInBackground
                        // builds the Drive client from this credential.
                        mCredential.setSelectedAccountName(accountName);
                        new GetUserTask(this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else{
                        onFail(getString(R.string.unable_to_retrieve_user_account), null);
                    }
                }
                else{
                    onFail(getString(R.string.unable_to_retrieve_user_account), null);
                }
        }
    }

    static class GetUserTask extends AsyncTask<Void, Void, About>{
        final DriveLoginFragment fragment;
        
        GetUserTask(DriveLoginFragment fragment){
            this.fragment = fragment;
        }
        
        @Override
        protected void onPreExecute(){
            // Runs on the UI thread before the network call begins.
            fragment.showProgress(true);
            fragment.onStartRetrieve();
        }
        
        @Override
        protected About doInBackground(Void... params){
            try {
                HttpTransport transport = AndroidHttp.newCompatibleTransport();
                JsonFactory f = new GsonFactory();
                // The root URL comes from the "drive.root.url" system property when it is set, and
                // from Drive.DEFAULT_ROOT_URL otherwise.
                Drive service = new Drive.Builder(transport, f, fragment.mCredential)
                    .setApplicationName("Super Explorer")
                    .setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL))
                    .build();
                return service.about().get().execute();
            } catch (UserRecoverableAuthIOException e) {
                // Relaunches the recovery intent under the picker's request code. Returning null
                // keeps onPostExecute from reporting success.
                fragment.startActivityForResult(e.getIntent(), REQUEST_ACCOUNT_PICKER);
                return null;
            } catch (Exception e) {
                // Any other failure is reported with the exception's message, and the null result
                // skips the success path.
                fragment.onFail(e.getMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(About about){
            if(about != null){
                String username = about.getUser().getDisplayName();
                // DriveWizard copies "username" into the descriptor's username.
                fragment.mPage.getData().putString("username", username);
                fragment.onSuccess(username);
            }
        }
    }
    
    @Override
    public void onClick(View v){
        Activity a = getActivity();
        // When the permission is missing, this branch only requests it, with request code 0, and
        // does not open the chooser.
        if (Utils.isM() &&
            a.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 0);
        } 
        else {
            try {
                startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            } catch (ActivityNotFoundException ex) {
                // If no activity handles the chooser intent, this shows the Play services error
                // dialog for the current availability status and logs the exception.
                GooglePlayServicesUtil.showErrorDialogFragment(
                    GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()), getActivity(), REQUEST_ACCOUNT_PICKER);
                SELog.i(ex);
            }
        }
    }
}

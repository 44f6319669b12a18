/*
 * Asks a yes/no question by starting this activity in a new task and returning the answer through
 * a SynchronousBrace. show stores the brace under the caller's id and returns its result. The
 * activity reads the id from its intent, finds the same brace, sends true only for the positive
 * button and false otherwise, then finishes.
 */
package com.velvatra.superexplorer2.common.gui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.DialogActivity;
import com.velvatra.superexplorer2.common.interfaces.SynchronousBrace;
import com.velvatra.superexplorer2.util.SELog;

public class ConfirmDialog extends DialogActivity implements View.OnClickListener {

    
    /**
     * Holds one brace per id, and only while show for that id is running.
     */
    private static final SparseArray<SynchronousBrace<Boolean>> sLocks = new SparseArray<SynchronousBrace<Boolean>>();
    
    /**
     * Because the method is static synchronized, only one call runs at a time, so a reused id does
     * not overwrite a pending entry.
     */
    public static synchronized boolean show(final int id, final String message, final String yes, final String no) {
        
        final SynchronousBrace<Boolean> lock = new SynchronousBrace<Boolean>();
        sLocks.put(id, lock);
        
        Intent intent = new Intent(SEApp.get(), ConfirmDialog.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("extra_id", id)
                            .putExtra("message", message)
                            .putExtra("positive_text", yes)
                            .putExtra("negative_text", no);
        
        SEApp.get().startActivity(intent);
        
        try {
            return lock.getResult();
        } 
        catch (Exception e) {
            SELog.e(e);
            return false;
        }
        finally {
            // Runs on success and failure alike, so a later click finds no brace and only shows
            // the toast.
            sLocks.remove(id);
        }
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        final String message = getIntent().getStringExtra("message");
        final String yes = getIntent().getStringExtra("positive_text");
        final String no = getIntent().getStringExtra("negative_text");
        
        // A null button text falls back to the yes or cancel string resources.
        setContentView(new SEDialogBuilder(this)
                            .setMessage(message)
                            .setPositiveButton(yes == null ? getString(R.string.yes) : yes, this)
                            .promotePositiveButton()
                            .setNegativeButton(no == null ? getString(R.string.cancel) : no, this)
                            .build());
    }
    
    @Override
    public void onClick(View v) {
        
        final int id = getIntent().getIntExtra("extra_id", 0);
        
        SynchronousBrace<Boolean> sync = sLocks.get(id);
        // A missing id reads as 0, and the activity still finishes when no brace is found.
        if(sync == null)
            SEApp.toast("Unable to return asynchronous result!!!");
        else {
            boolean result = false;
            // Only button1 maps to true; the negative button or any other id keeps false.
            switch (v.getId()) {
                
                case R.id.button1: {
                    result = true;
                    break;
                }

            }
            sync.sendSuccess(result);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Closing with the back key answers No.
        SynchronousBrace<Boolean> sync = sLocks.get(getIntent().getIntExtra("extra_id", 0));
        if(sync != null)
            sync.sendSuccess(false);
        super.onBackPressed();
    }
}

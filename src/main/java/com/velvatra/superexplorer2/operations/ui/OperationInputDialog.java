/*
 * Shows a dialog that asks for one line of masked text on behalf of a running operation, which is
 * picked by the "extra_id" intent extra. The OK button and the keyboard's Done action hand the
 * typed text to that operation's blocking-input return, while Cancel stops the operation through
 * the executor. Each path binds to OperationExecutor, looks the operation up inside the bind
 * callback, and then finishes the activity.
 */
package com.velvatra.superexplorer2.operations.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.DialogActivity;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.operations.OperationExecutor;
import com.velvatra.superexplorer2.operations.OperationExecutor.ServiceBinder;
import com.velvatra.superexplorer2.operations.OperationThread;
import com.rengwuxian.materialedittext.MaterialEditText;

public class OperationInputDialog extends DialogActivity implements
        View.OnClickListener {
    MaterialEditText inputField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view is inflated without a parent, so layout params from the XML root are not
        // applied, and the dialog builder places it through setView.
        inputField = (MaterialEditText) getLayoutInflater().inflate(
                R.layout.edit_text, null);
        inputField.setTransformationMethod(new PasswordTransformationMethod());
        // setRawInputType changes only the input type and leaves the password transformation set
        // just above in place.
        inputField.setRawInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only Done submits, and returning false for other actions lets the default editor
                // handling go on.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    process(true);
                    return true;
                }
                return false;
            }
        });

        SEDialogBuilder builder = new SEDialogBuilder(this);
        builder.setTitle(R.string.input_required)
                .setMessage(getIntent().getStringExtra("message"))
                .setPositiveButton(this).promotePositiveButton()
                .setNegativeButton(this).setView(inputField);

        setContentView(builder.build());
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1: // OK
                process(true);
                break;
            case R.id.button2: // CANCEL
                process(false);
                break;
            default:
                break;
        }

    }

    /**
     * A missing "extra_id" extra falls back to 0 in both lookups below.
     */
    void process(final boolean accepted) {
        OperationExecutor.bind(new ServiceBinder() {
            @Override
            public void onBind(OperationExecutor executor) {
                OperationThread operation = executor
                        .find(getIntent().getLongExtra("extra_id", 0));
                // If no operation has the id, nothing is sent or stopped, but the dialog still
                // closes.
                if (operation != null) {
                    if (accepted)
                        operation.getBlockingInputReturn().onReturn(inputField.getText().toString());
                    else
                        // Cancel stops the waiting operation, as the notification's cancel does.
                        executor.stop(getIntent().getLongExtra("extra_id", 0));
                }
                // finish runs after either branch, so the dialog is dismissed once the reply or
                // the stop has been issued.
                finish();
            }
        });
    }

}

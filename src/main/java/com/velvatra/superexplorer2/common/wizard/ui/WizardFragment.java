/*
 * Hosts one wizard page as a fragment: create builds it by class name with the page key in its
 * arguments, onAttach takes the callbacks and the wizard model from the activity and registers for
 * model events, and onCreate then looks up the page by that key. onViewCreated fills the title
 * from the page and keeps the hint view, which setHint later shows or hides with an icon placed
 * before the text. onDetach unregisters from the model, so registration lasts from attach to
 * detach.
 */
package com.velvatra.superexplorer2.common.wizard.ui;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.common.wizard.model.AbstractWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.util.Utils;

/**
 * A fragment representing a single page in a wizard.
 */
public class WizardFragment extends Fragment implements ModelCallbacks {
    /**
     * Argument key under which create stores the page key that onCreate passes to onGetPage.
     */
    public static final String ARG_KEY = "key";

    protected PageFragmentCallbacks mCallbacks;
    protected AbstractWizardModel mWizardModel;
    public Page mPage;
    private TextView mHint;

    public static WizardFragment create(String key, Class<?> fragment) {
        return create(key, fragment, null);
    }

    /**
     * When data is given, that same bundle gets the key added and becomes the fragment's
     * arguments; the class is instantiated by name, so it must be a WizardFragment subclass or the
     * cast fails.
     */
    public static WizardFragment create (String key, Class<?> fragment, Bundle data) {
        Bundle args = null;
        if (data == null){
            args = new Bundle();
        } else {
            args = data;
        }
        args.putString(ARG_KEY, key);
        return (WizardFragment) Fragment.instantiate(SEApp.get(), fragment.getName(), args);
    }
    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        Bundle a = getArguments();
        if (a != null){
            // onAttach runs before onCreate, so mCallbacks is already set here; without arguments
            // mPage stays null and onViewCreated sets no title.
            mPage = mCallbacks.onGetPage(a.getString(ARG_KEY));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mPage != null)
            getTitleView(view).setText(mPage.getTitle());
        mHint = getHintView(view);
    }

    /** Override this method to use the custom view with other title Id**/
    protected TextView getTitleView(View root){
        return (TextView) root.findViewById(android.R.id.title);
    }

    protected TextView getHintView(View root){
        return (TextView) root.findViewById(R.id.hint);
    }

    @Override
    public void onAttach (Activity activity){
        super.onAttach(activity);
        // The activity must implement both PageFragmentCallbacks and ModelCallbacks; the second
        // cast below also throws ClassCastException if it does not.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }
        mCallbacks = (PageFragmentCallbacks) activity;
        mWizardModel = ((ModelCallbacks) activity).onGetModel();
        mWizardModel.registerListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mWizardModel.unregisterListener(this);
        mCallbacks = null;
    }

    @Override
    public void onPageDataChanged(Page page, String key) {
    }

    @Override
    public void onPageTreeChanged() {

    }

    @Override
    public AbstractWizardModel onGetModel() {
        return mWizardModel;
    }

    protected Drawable getHintIcon(){
        return SEResources.getDrawableFromTheme(R.attr.ic_info);
    }

    /** Fills in a hint into the given EditText **/
    protected void setHint(EditText edit, String text) {
        if(!Utils.isStringEmpty(text)) {
            edit.setHint(text);
        }
    }

    /** Sets a hint to the default hint TextView**/
    public void setHint(String text){
        // Needs onViewCreated to have run so mHint is set; empty text clears the hint and hides
        // the view so it takes no space.
        if (Utils.isStringEmpty(text)){
            mHint.setHint(null);
            mHint.setVisibility(View.GONE);
        } else {
            // The three spaces leave room for the icon: the span covers only index 1 to 2, so the
            // icon replaces the middle space with one space on each side, and it is sized to 1.25
            // times the text size, e.g. 16 px text gives a 20 px square.
            SpannableStringBuilder builder = new SpannableStringBuilder("   ");
            builder.append(text);
            Drawable d = getHintIcon();
            int size = (int)(mHint.getTextSize() * 1.25);
            d.setBounds(0, 0, size, size);
            ImageSpan span = new ImageSpan(d);
            builder.setSpan(span, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mHint.setHint(builder);
            if (!mHint.isShown()){
                mHint.setVisibility(View.VISIBLE);
            }
        }
    }
}

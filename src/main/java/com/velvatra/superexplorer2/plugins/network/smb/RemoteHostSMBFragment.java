/*
 * Wizard page UI that lists computers found by a SubnetScanner on the local network and lets the
 * user pick one, with the base fragment's manual host form shown in a sliding panel. The scanner
 * is taken from the activity's state under "scanner" when present and saved back there in
 * onDestroy, so a rebuilt fragment keeps using the same scanner. Scanner callbacks arrive through
 * mScanObserver, are posted to mHandler and then grow mChoices and refresh the adapter. Picking a
 * row writes the server name, address and row index into the page data. onCreate must run before
 * onCreateView, which relies on the handler and icon set there.
 */
package com.velvatra.superexplorer2.plugins.network.smb;

import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.gui.SlidingUpPanelController;
import com.velvatra.superexplorer2.common.gui.lists.IconicAdapter;
import com.velvatra.superexplorer2.common.gui.slidingpanel.SlidingUpPanelLayout;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.common.wizard.ui.RemoteHostFragment;
import com.velvatra.superexplorer2.plugins.network.smb.SubnetScanner.Computer;

import java.util.List;

/***
 Wizard page entry for SMB hosts. Scans the local subnet and lists the
 computers found; a sliding panel reveals the manual host entry form.
 */
public class RemoteHostSMBFragment extends RemoteHostFragment {
	
	/**
	 * Backed by mChoices, so each addition to that list needs notifyDataSetChanged.
	 */
	private ArrayAdapter<Computer> mAdapter;
    List<Computer> mChoices;
    private ListView mListView;
    private ViewGroup mRemoteHostView;
    private ViewGroup mSingleChoiceView;
    SlidingUpPanelController mSlideController;
    SubnetScanner mScanner;
    Handler mHandler;
    private Drawable mComputerIcon;
    CircularProgressButton mProgressCircle;

    /**
     * The page key goes into the fragment arguments under "key", which the framework keeps when it
     * re-creates the fragment.
     */
    public static RemoteHostSMBFragment create(String key) {

		Bundle data = new Bundle();
		data.putString("key", key);
		RemoteHostSMBFragment fragment = new RemoteHostSMBFragment();
		fragment.setArguments(data);
		return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler created here is bound to the calling thread's looper, so every runnable posted
        // to it runs on the UI thread.
        mHandler = new Handler();
        mComputerIcon = SEResources.getDrawableFromTheme(R.attr.ic_desktop_windows);
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        // The observer is detached before the scanner is parked in the activity, so its callbacks
        // no longer reach this instance; the next instance picks it up in onCreateView.
        mScanner.setObserver(null);
        ((BaseActivity)getActivity()).saveState("scanner", mScanner);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Only the expanded flag is kept; onCreateView reads it back to reopen the manual form.
        out.putBoolean("expanded", mSlideController.getLayout().getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Reuses a scanner saved by an earlier instance; a new one stays in Thread state NEW until
        // started below.
        mScanner = (SubnetScanner) ((BaseActivity)getActivity()).getState("scanner");
        if (mScanner == null)
            mScanner = new SubnetScanner();
        mScanner.setObserver(mScanObserver);

        // The list shown is the scanner's result list, so computers found before a rebuild
        // reappear.
        mChoices = mScanner.getResults();
        // The base fragment's manual entry view becomes the panel's drag view, and the scan list
        // becomes the content underneath it.
        mRemoteHostView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        mSingleChoiceView = (ViewGroup) inflater.inflate(R.layout.wizard_fragment_page_remote_host_smb, container, false);
        TextView title = (TextView) mRemoteHostView.findViewById(android.R.id.title);
        title.setText(mPage.getTitle());
        mListView = (ListView) mSingleChoiceView.findViewById(android.R.id.list);

        mAdapter = new IconicAdapter<Computer>(getActivity(), android.R.layout.simple_list_item_single_choice,
            android.R.id.text1, android.R.id.text1, mChoices).setDefaultIconBounds();

        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // "i" is the row index stored on click, used to restore the checked row.
        if (mPage.getData().containsKey("i"))
            mListView.setItemChecked(mPage.getData().getInt("i"), true);

        mSlideController = new SlidingUpPanelController(inflater, container);
        mSlideController.setContentView(mSingleChoiceView);
        mSlideController.setDragView(mRemoteHostView);
        mSlideController.setPanelText(R.string.didnt_find_what_youre_looking_for);
        mSlideController.setButtonImage(SEResources.getResourceId(getActivity(), R.attr.ic_action_left));
        // 2500 is the collapsed level; the panel listener animates between 2500 and 7500 as the
        // panel expands and collapses.
        mSlideController.getButton().setImageLevel(2500);
        // Any state other than EXPANDED, including HIDDEN, expands the panel when the button is
        // tapped.
        mSlideController.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SlidingUpPanelLayout layout = mSlideController.getLayout();
                if (layout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
                    layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                else
                    layout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });
        mSlideController.getLayout().setCoveredFadeColor(0);
        mSlideController.getLayout().setPanelSlideListener(mPanelListener);
        mSlideController.getLayout().setEnableDragViewTouchEvents(false);

        // On a restore the panel is reopened only if it was expanded; on first creation it starts
        // HIDDEN and its collapsed bar appears 5000 ms later.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("expanded"))
                mSlideController.getLayout().setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            mSlideController.getLayout().setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSlideController.getLayout().setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }, 5000);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Name, address and index are stored together, and both keys are notified so page
                // listeners see the new host; the base fragment's server field shows the name.
                mPage.getData().putString("server", mChoices.get(i).name);
                mPage.getData().putString(RemoteHostPageSMB.IP_DATA_KEY, mChoices.get(i).addr);
                mPage.getData().putInt("i", i);
                mPage.notifyDataChanged("server");
                mPage.notifyDataChanged(RemoteHostPageSMB.IP_DATA_KEY);
                mServerView.setText(mChoices.get(i).name);
            }
        });

        mProgressCircle = (CircularProgressButton) mSingleChoiceView.findViewById(R.id.progressCircle);
        mProgressCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an idle button triggers a rescan, so a tap during a scan does nothing;
                // restart() returns the scanner that mScanner then holds.
                if (mProgressCircle.isIdle()) {
                    mProgressCircle.startIndeterminate();
                    mScanner = mScanner.restart();
                }
            }
        });

        // A NEW thread has never been started; a reused scanner that is running or has finished is
        // not started again.
        if (mScanner.getState() == Thread.State.NEW)
            mScanner.start();
        // Right after start() the thread is normally alive, so this mainly stops the spinner for a
        // reused scanner whose thread has already ended.
        if (!mScanner.isAlive())
            mProgressCircle.stopIndeterminate();

		// The sliding layout is the root view and holds both the scan list and the manual form.
		return mSlideController.getLayout();
	}

    /**
     * Swaps the hint text and animates the button level 2500 to 7500 on expand and 7500 to 2500 on
     * collapse, matching the level set in onCreateView.
     */
    private SlidingUpPanelLayout.PanelSlideListener mPanelListener = new SlidingUpPanelLayout.SimplePanelSlideListener() {
        @Override
        public void onPanelExpanded(View panel) {
            mSlideController.setPanelText(R.string.slide_down_to_go_back_to_search);
            ObjectAnimator anim = ObjectAnimator.ofInt(mSlideController.getButton(), mLevelProperty, 2500, 7500);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();
        }

        @Override
        public void onPanelCollapsed(View panel) {
            mSlideController.setPanelText(R.string.didnt_find_what_youre_looking_for);
            ObjectAnimator anim = ObjectAnimator.ofInt(mSlideController.getButton(), mLevelProperty, 7500, 2500);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();
        }
    };

    // Property for animating the drawable level of an ImageButton
    Property<ImageButton, Integer> mLevelProperty = new Property<ImageButton, Integer>(Integer.class, "imageLevel") {
        @Override
        public Integer get(ImageButton imageButton) {
            return imageButton.getDrawable().getLevel();
        }

        @Override
        public void set(ImageButton imageButton, Integer level) {
            // ObjectAnimator calls this on each frame, applying the level to the button's
            // drawable.
            imageButton.setImageLevel(level);
        }
    };

    /**
     * Each callback is re-posted to mHandler so that list and button changes run on the UI thread.
     */
    private SubnetScanner.ScanObserver mScanObserver = new SubnetScanner.ScanObserver() {
        @Override
        public void computerFound(final Computer computer) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onComputerDiscovery(computer);
                }
            });
        }

        @Override
        public void searchFinished() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressCircle.stopIndeterminate();
                }
            });
        }
    };

    final void onComputerDiscovery(SubnetScanner.Computer computer) {
        // contains() relies on Computer.equals, so a computer reported twice is added only once;
        // new entries get the theme desktop icon loaded in onCreate.
        if (!mChoices.contains(computer)) {
            computer.mIcon = mComputerIcon;
            mChoices.add(computer);
            mAdapter.notifyDataSetChanged();
        }
    }
}

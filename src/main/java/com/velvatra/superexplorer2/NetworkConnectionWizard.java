/*
 * Runs a step-by-step wizard that either builds a new network connection or edits one passed in
 * the intent as "fsdescriptor". The model supplies the page sequence. The pager shows those pages,
 * then a review page, then (for a new connection only) a verify page, and it stops at the first
 * required page that is not completed. The bottom buttons, the landscape action-bar items and the
 * step strip all move the same ViewPager, and updateBottomBar keeps the labels and visibility
 * matched to the current position. Finishing writes the connection to the file_systems table,
 * encrypting the password first in mode 2; a new connection also stores its verified remote
 * storage, and the saved descriptor is returned as "fsdescriptor".
 */
package com.velvatra.superexplorer2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.common.security.SecurityManagerCallback;
import com.velvatra.superexplorer2.common.security.SolidSecurityManager;
import com.velvatra.superexplorer2.common.wizard.VerifyFragment;
import com.velvatra.superexplorer2.common.wizard.VerifyFragmentCallback;
import com.velvatra.superexplorer2.common.wizard.model.AbstractWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.common.wizard.ui.PageFragmentCallbacks;
import com.velvatra.superexplorer2.common.wizard.ui.ReviewFragment;
import com.velvatra.superexplorer2.common.wizard.ui.StepPagerStrip;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptorTable;
import com.velvatra.superexplorer2.filesystem.storage.RemoteStorage;
import com.velvatra.superexplorer2.filesystem.storage.StoragesTable;
import com.velvatra.superexplorer2.util.BackgroundLooper;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.List;

public class NetworkConnectionWizard extends BaseActivity implements VerifyFragmentCallback, ModelCallbacks, PageFragmentCallbacks, ReviewFragment.Callbacks {
    private Button nextButton;
    private Button prevButton;

    /**
     * Current page sequence from the model, replaced on each onPageTreeChanged; while it is still
     * null the adapter reports zero pages.
     */
    List<Page> pages;

    ViewPager viewPager;
    MyPagerAdapter pagerAdapter;
    VerifyFragment verifyFragment;

    private FileSystemDescriptor descriptor;

    private NetworkConnectionWizardModel model = new NetworkConnectionWizardModel(this);

    /**
     * Set by onEditScreenAfterReview so the page-selected callback it triggers does not clear
     * reviewing; the callback consumes the flag once.
     */
    boolean ignoreNextPageSelect;
    /**
     * True after jumping back from the review page to edit one step; Next then reads "Review" and
     * jumps straight to the last page.
     */
    boolean reviewing;

    /**
     * Pages after the model's own pages: 2 for a new connection (review and verify), 1 when
     * editing (review only), so the last pager index is pages.size() - 1 + extraPages.
     */
    int extraPages = 2;

    StepPagerStrip stepStrip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The model is loaded before super.onCreate, which re-creates saved fragments, so
        // fragments looking up pages through this activity already see the saved data.
        if (savedInstanceState != null) {
            model.load(savedInstanceState.getBundle("model"));
        }

        super.onCreate(savedInstanceState);

        descriptor = getIntent().getParcelableExtra("fsdescriptor");
        if (descriptor != null) {
            // Editing needs the plugin that owns the connection; without it the activity shows an
            // error and stops before building any UI.
            if (PluginRegistry.getInstance().getPluginInterface(descriptor.getPluginIdentifier()) == null) {

                showFatalError(R.string.plugin_for_connection_not_found);
                return;
            }

            model.setOriginalDescriptor(descriptor);
            // Editing skips the verify page, so the review page is last and its button saves.
            extraPages = 1;
        }

        setContentView(R.layout.activity_network_connection_wizard);

        model.registerListener(this);

        pagerAdapter = new MyPagerAdapter(getFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        stepStrip = (StepPagerStrip) findViewById(R.id.strip);
        stepStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageStripSelected(int position) {
                // Clamps strip taps to the pages the adapter currently exposes, e.g. with a count
                // of 2 a tap on step 4 selects position 1, so the strip cannot skip past the
                // cut-off.
                position = Math.min(pagerAdapter.getCount() - 1, position);
                if (viewPager.getCurrentItem() != position) {
                    viewPager.setCurrentItem(position);
                }
            }
        });
        nextButton = (Button) findViewById(R.id.next_button);
        prevButton = (Button) findViewById(R.id.prev_button);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                stepStrip.setCurrentPage(position);

                // A selection caused by onEditScreenAfterReview keeps review mode; any other
                // selection (swipe, button, strip) leaves it.
                if (ignoreNextPageSelect) {
                    ignoreNextPageSelect = false;
                } else {
                    reviewing = false;
                    updateBottomBar();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateForward();
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateBackward();
            }
        });

        // Builds pages and the cut-off first, because updateBottomBar and the adapter both read
        // pages.
        onPageTreeChanged();
        updateBottomBar();

        // This instance may later be replaced in instantiateItem by one the fragment manager
        // restored.
        verifyFragment = new VerifyFragment();
        verifyFragment.setReceiver(this);

        if (descriptor != null) {
            // Editing opens directly on the last (review) page, with no scroll animation.
            viewPager.setCurrentItem(pagerAdapter.getCount() - 1, false);
        }

        // Cookies are cleared only on a fresh start, off the main thread; any failure is logged
        // and ignored.
        if (savedInstanceState == null) {
            BackgroundLooper.handler().post(new Runnable() {
                @Override
                public void run() {
                    try {

                        CookieSyncManager.createInstance(NetworkConnectionWizard.this);
                        CookieManager.getInstance().removeAllCookie();
                    }
                    catch (Throwable e) {
                        SELog.e(e);
                    }
                }
            });
        }
    }

    @Override
    protected int  getBackgroundColor() {
        return Utils.isTablet(this) ? SEResources.getDarkerBackgroundColor() : super.getBackgroundColor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The navigation items exist only in landscape; in portrait the bottom buttons alone
        // navigate.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getMenuInflater().inflate(R.menu.wizard_navigation, menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            MenuItem next = menu.findItem(R.id.next);
            // Refreshed each time updateBottomBar invalidates the menu, so the items mirror the
            // bottom buttons.
            updateActionBar(menu.findItem(R.id.previous), next);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.previous:
                navigateBackward();
                break;

            case R.id.next:
                navigateForward();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    void navigateForward() {
        // Pressing Next on the last index saves: with 3 pages that is index 4 (verify page) for a
        // new connection, using the verified descriptor, or index 3 (review page) when editing,
        // using the model's descriptor.
        if (viewPager.getCurrentItem() == pages.size() - 1 + extraPages) {
            save(descriptor == null ? verifyFragment.getDescriptor() : model.getFD());
        }
        else if (reviewing) {
            // In review mode Next returns to the last page the adapter allows instead of stepping
            // through the pages in between.
            viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
        }
        else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    void navigateBackward() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    @Override
    public void onPageTreeChanged() {
        pages = model.getCurrentPageSequence();
        // The cut-off is set before the strip and adapter are refreshed, so getCount already
        // reflects the new page sequence.
        recalculateCutOffPage();
        stepStrip.setPageCount(pages.size() + extraPages);
        // Because getItemPosition returns POSITION_NONE for every page that is not the current
        // one, this call re-creates those pages from the new sequence.
        pagerAdapter.notifyDataSetChanged();
        updateBottomBar();
    }

    final void updateBottomBar() {
        int position = viewPager.getCurrentItem();
        // On the verify page, Next stays hidden until verification succeeds; onVerified makes it
        // visible again.
        if (position == pages.size() + 1) {
            if (!verifyFragment.isVerified()) {
                nextButton.setVisibility(View.INVISIBLE);
            }
            nextButton.setText(R.string.finish);
        }
        else if (position == pages.size() && descriptor != null) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.save);
        }
        else {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText(reviewing ? R.string.review : R.string.next);
            // Next is disabled on the cut-off page, e.g. if required page 1 is incomplete,
            // position 1 cannot move forward.
            nextButton.setEnabled(position != pagerAdapter.getCutOffPage());
        }

        prevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
        // Makes the system call onPrepareOptionsMenu so the landscape items follow the same state.
        invalidateOptionsMenu();
    }

    /**
     * Mirrors updateBottomBar for the action-bar items, disabling Next where the bottom bar hides
     * it.
     */
    private void updateActionBar(MenuItem previous, MenuItem next) {
        int position = viewPager.getCurrentItem();
        if (position == pages.size() + 1) {
            if (!verifyFragment.isVerified()) {
                next.setEnabled(false);
            }
            next.setTitle(R.string.finish);
        }
        else if (position == pages.size() && descriptor != null) {
            next.setTitle(R.string.save);
        }
        else {
            next.setEnabled(true);
            next.setTitle(reviewing ? R.string.review : R.string.next);
            TypedValue v = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, v, true);

            next.setEnabled(position != pagerAdapter.getCutOffPage());
        }

        // Previous is disabled on the first page.
        previous.setEnabled(position > 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        model.unregisterListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("model", model.save());
    }

    @Override
    public AbstractWizardModel onGetModel() {
        return model;
    }

    @Override
    public void onEditScreenAfterReview(String key) {
        // Scans from the end and jumps to the last page whose key matches; unknown keys leave the
        // pager where it is.
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i).getKey().equals(key)) {
                ignoreNextPageSelect = true;
                reviewing = true;
                viewPager.setCurrentItem(i);
                updateBottomBar();
                break;
            }
        }
    }

    @Override
    public void onPageDataChanged(Page page, String key) {
        // Only required pages can move the cut-off, and the pager is refreshed only when it
        // actually moved.
        if (page.isRequired()) {
            if (recalculateCutOffPage()) {
                pagerAdapter.notifyDataSetChanged();
                updateBottomBar();
            }
        }
    }

    @Override
    public Page onGetPage(String key) {
        return model.findByKey(key);
    }

    private boolean recalculateCutOffPage() {
        // Cut off the pager adapter at first required page that isn't completed
        int cutOffPage = extraPages + pages.size() - 1;
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            if (page.isRequired() && !page.isCompleted()) {
                cutOffPage = i;
                break;
            }
        }

        // Returns true only on a change, which lets callers skip needless pager refreshes.
        if (pagerAdapter.getCutOffPage() != cutOffPage) {
            pagerAdapter.setCutOffPage(cutOffPage);
            return true;
        }

        return false;
    }

    @Override
    public void onSubmit() {
        // A submit always saves the verify fragment's descriptor.
        save(verifyFragment.getDescriptor());
    }

    @Override
    public void onVerified(FileSystemDescriptor descriptor, RemoteStorage storage) {
        // Undoes the hiding done by updateBottomBar on the verify page.
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * A password in mode 2 is encrypted before storing, which may prompt for a master password or
     * fingerprint and finishes asynchronously. On error or cancel nothing is saved and the wizard
     * stays open. When editing, the password is encrypted again only if it or the password mode
     * changed from the original.
     */
    void save(final FileSystemDescriptor descriptor) {
        if (this.descriptor != null) {
            // Compares against the descriptor the wizard was opened with; an unchanged password
            // and mode are written back as they are.
            if (!Utils.equals(this.descriptor.getPassword(), descriptor.getPassword())
                    || this.descriptor.getPasswordMode() != descriptor.getPasswordMode()) {
                // password mode 2: the password is stored encrypted
                if (descriptor.getPasswordMode() == 2 && !Utils.isStringEmpty(descriptor.getPassword())) {
                    // encrypt finishes later through the callback; onFinish receives the encrypted
                    // password as params[0], and that replaces the plain text before the update.
                    SolidSecurityManager.getInstance().encrypt(this, new SecurityManagerCallback() {
                        @Override
                        public void onFinish(String... params) {
                            descriptor.setPassword(params[0]);
                            update(descriptor);
                        }

                        @Override
                        public void onError(String message) {

                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public String getPasswordPromptMessage() {
                            return ResUtils.getString(R.string.enter_master_password_for_encryption);
                        }

                        @Override
                        public String getFingerprintPromptMessage() {
                            return ResUtils.getString(R.string.confirm_fingerprint_for_conn_encryption);
                        }
                    }, descriptor.getPassword());
                }
                else {
                    update(descriptor);
                }
            }
            else {
                update(descriptor);
            }
        }
        else if (descriptor.getId() > 0) {
            // The connection row was written by an earlier attempt; only the storage is left.
            saveStorage(descriptor);
        }
        else if (descriptor.getPasswordMode() == 2 && !Utils.isStringEmpty(descriptor.getPassword())) {
            // Same asynchronous encryption as in the edit path, but followed by an insert.
            SolidSecurityManager.getInstance().encrypt(this, new SecurityManagerCallback() {
                @Override
                public void onFinish(String... params) {
                    descriptor.setPassword(params[0]);
                    insert(descriptor);
                }

                @Override
                public void onError(String message) {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public String getPasswordPromptMessage() {
                    return ResUtils.getString(R.string.enter_master_password_for_encryption);
                }

                @Override
                public String getFingerprintPromptMessage() {
                    return ResUtils.getString(R.string.confirm_fingerprint_for_conn_encryption);
                }
            }, descriptor.getPassword());
        }
        else {
            insert(descriptor);
        }
    }

    void update(FileSystemDescriptor fd) {
        // password mode 1: the password is not stored
        if (fd.getPasswordMode() == 1) {
            fd = new FileSystemDescriptor(fd);
            fd.setPassword(null);
        }

        // The activity closes only when the row update reports success; otherwise a toast is shown
        // and the wizard stays open.
        if (((FileSystemDescriptorTable) SEDatabase.getInstance().getTable("file_systems")).update(fd)) {
            setResult(RESULT_OK, new Intent().putExtra("fsdescriptor", fd));
            finish();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_save_the_connection), Toast.LENGTH_SHORT).show();
        }
    }

    void insert(FileSystemDescriptor descriptor) {
        FileSystemDescriptor d = descriptor;
        // The row is written from a password-free copy in mode 1, and only the new id is carried
        // back to the original.
        if (descriptor.getPasswordMode() == 1) {
            d = new FileSystemDescriptor(descriptor);
            d.setPassword(null);
        }

        // A positive insert result means the row exists, and its id is copied back so the storage
        // links to it and a later retry takes the getId() > 0 path in save.
        if (((FileSystemDescriptorTable) SEDatabase.getInstance().getTable("file_systems")).insert(d) > 0) {
            descriptor.setId(d.getId());
            saveStorage(descriptor);
        }
    }

    void saveStorage(FileSystemDescriptor descriptor) {
        // The remote storage comes from the verify fragment; linking it to the saved descriptor
        // ties the storages row to the file_systems row.
        RemoteStorage storage = verifyFragment.getRemoteStorage();
        storage.setFileSystem(descriptor);

        if (save(storage)) {
            setResult(RESULT_OK, new Intent().putExtra("fsdescriptor", descriptor));
            finish();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_save_the_connection), Toast.LENGTH_SHORT).show();
        }
    }

    boolean save(RemoteStorage storage) {
        StoragesTable storagesTable = (StoragesTable) SEDatabase.getInstance().getTable("storages");

        // A positive id means the storage row already exists and is updated; otherwise it is
        // inserted, with success meaning a positive result.
        return storage.getId() > 0 ? storagesTable.update(storage) : storagesTable.insert(storage) > 0;
    }

    /**
     * Exposes the model's pages plus the extra pages, truncated at cutOffPage, and keeps the
     * activity's verifyFragment field pointing at the live instance.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        private int cutOffPage;
        private Fragment primaryFragment;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.app.Fragment getItem(int i) {

            // Index pages.size() is the review page and pages.size() + 1 is the verify page; lower
            // indices create the model page's own fragment.
            if (i == pages.size())
                return new ReviewFragment();
            else if (i == pages.size() + 1)
                return verifyFragment;
            else
                return pages.get(i).createFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore, the state adapter can return a VerifyFragment re-created by the
            // fragment manager without calling getItem, so the field and its receiver are re-bound
            // here.
            Object item = super.instantiateItem(container, position);
            if (item instanceof VerifyFragment) {
                verifyFragment = (VerifyFragment) item;
                verifyFragment.setReceiver(NetworkConnectionWizard.this);
            }
            return item;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page except the one on screen is reported as gone, so notifyDataSetChanged
            // rebuilds them from the current page sequence.
            return object == primaryFragment ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Records the fragment on screen for getItemPosition.
            primaryFragment = (Fragment) object;
        }

        @Override
        public int getCount() {
            if (pages == null)
                return 0;

            // A cut-off inside the model pages shows up to and including it, e.g. cut-off 1 gives
            // 2 pages; otherwise every page plus the extra pages is shown, e.g. 3 + 2 = 5.
            return (cutOffPage < pages.size()) ? cutOffPage + 1 : pages.size() + extraPages;
        }

        public void setCutOffPage(int cutOffPage) {
            // A negative value means no cut-off and is stored as Integer.MAX_VALUE, which getCount
            // treats as showing every page.
            if (cutOffPage < 0)
                cutOffPage = Integer.MAX_VALUE;
            this.cutOffPage = cutOffPage;
        }

        public int getCutOffPage() {
            return cutOffPage;
        }
    }

}

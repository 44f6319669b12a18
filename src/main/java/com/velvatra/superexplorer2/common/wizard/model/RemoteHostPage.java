/*
 * Server settings step that holds a display name, host, port and path, with per-field hint text
 * kept in a map. init copies these values from a FileSystemDescriptor, and fillData copies one
 * field back. The page counts as complete once the host parses as a URI and the port is positive.
 */
package com.velvatra.superexplorer2.common.wizard.model;

import android.app.Fragment;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.wizard.ui.RemoteHostFragment;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

public class RemoteHostPage extends Page {

    public static final String NAME_DATA_KEY = "name";
    public static final String SERVER_DATA_KEY = "server";
    public static final String PORT_DATA_KEY = "port";
    public static final String PATH_DATA_KEY = "path";

    /**
     * Hints are keyed by field name, and getHint returns null for a field without one.
     */
    private HashMap<String, String> mHintsMap;

    public RemoteHostPage(ModelCallbacks callbacks, String title, int id) {
        super(callbacks, title, id);
        mHintsMap = new HashMap<String, String>();
    }

    public RemoteHostPage putHint(String field, String hint) {
        mHintsMap.put(field, hint);
        return this;
    }

    public String getHint(String field) {
        return mHintsMap.get(field);
    }

    @Override
    public Fragment createFragment() {
        return RemoteHostFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {

        dest.add(new ReviewItem(ResUtils.getString(R.string.sort_mode_name), mData.getString(NAME_DATA_KEY), getKey(),
                mWeight));
        dest.add(new ReviewItem(ResUtils.getString(R.string.remote_host_name), mData.getString(SERVER_DATA_KEY),
                getKey(), mWeight));
        // A missing port reads as 0 from the bundle, so the review shows "0" until a port is set.
        dest.add(new ReviewItem(ResUtils.getString(R.string.port_number), String.valueOf(mData.getInt(PORT_DATA_KEY)),
                getKey(), mWeight));
        dest.add(new ReviewItem(ResUtils.getString(R.string.path), mData.getString(PATH_DATA_KEY), getKey(), mWeight));
    }

    @Override
    public boolean isCompleted() {
        return validateServerName() && mData.getInt(PORT_DATA_KEY) > 0;
    }

    /**
     * URI.create throws for text that breaks URI syntax, such as a name containing a space, and
     * that gives false. Null or empty text also gives false.
     */
    boolean validateServerName() {
        String hostName = mData.getString(SERVER_DATA_KEY);
        if (!Utils.isStringEmpty(hostName)) {
            try {
                URI.create(hostName);
                return true;
            } catch (Exception e) {
                // not a valid URI
            }
        }
        return false;
    }

    public void init(FileSystemDescriptor descriptor) {
        mData.putString(SERVER_DATA_KEY, descriptor.getServer());
        // A zero or negative descriptor port is not stored, so any port already in the data is
        // kept.
        if (descriptor.getPort() > 0) {
            mData.putInt(PORT_DATA_KEY, descriptor.getPort());
        }
        mData.putString(PATH_DATA_KEY, descriptor.getPath());
        mData.putString(NAME_DATA_KEY, descriptor.getDisplayName());
    }

    /**
     * Only a key matching one of the four field constants copies a value; any other key leaves the
     * descriptor unchanged.
     */
    public void fillData(FileSystemDescriptor descriptor, String key) {
        if (key == SERVER_DATA_KEY) {
            descriptor.setServer(mData.getString(SERVER_DATA_KEY));
        } else if (key == PORT_DATA_KEY) {
            descriptor.setPort(mData.getInt(PORT_DATA_KEY));
        } else if (key == PATH_DATA_KEY) {
            descriptor.setPath(mData.getString(PATH_DATA_KEY));
        } else if (key == NAME_DATA_KEY) {
            descriptor.setDisplayName(mData.getString(NAME_DATA_KEY));
        }
    }
}

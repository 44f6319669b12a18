/*
 * Fragment for the root properties screen that edits the permission bits and owner/group of one
 * file or a list of files, and applies them through RootUtils. Each checkbox toggle updates a
 * ChmodHelper and refreshes the symbolic and octal text. The owner and group pickers store the
 * chosen Owner in the TextView tags, which chown and event dispatch read back. Both helpers are
 * kept in the hosting FilePropertiesActivity across recreation. onFileSystemReady fills views that
 * are bound in onViewCreated, so the views must exist first. After a successful apply, each
 * affected RootFile is updated in memory and a modified event carrying the old and new state is
 * sent through the FileSystem.
 */
package com.velvatra.superexplorer2.files.attributes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.files.stats.FileTreeWalker;
import com.velvatra.superexplorer2.files.stats.WalkerVisitor;
import com.velvatra.superexplorer2.files.stats.ui.FilePropertiesActivity;
import com.velvatra.superexplorer2.files.stats.ui.PropertiesFragment;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.root.RootFile;
import com.velvatra.superexplorer2.filesystem.local.root.RootUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment responsible for controlling the file permissions.  Contains all
 * the logic to change permission and owner/group metadata on a file.
 */
public class RootFileAttrFragment extends PropertiesFragment
        implements CompoundButton.OnCheckedChangeListener {
    private SEFile file;
    /**
     * When not null, chmod, chown and event dispatch act on this whole list and ignore the single
     * file.
     */
    private List<SEFile> files;
    private FileSystem fileSystem;

    private ChmodHelper chmodHelper;
    private ChownHelper chownHelper;

    /**
     * The Owner stored in each tag, not the displayed text, supplies the ids that applyChown and
     * dispatchEvent use.
     */
    TextView ownerText;
    TextView groupText;

    View chownButton;
    View chmodButton;
    
    private TextView permText;
    private TextView octalText;
    
    /**
     * Filled in grid order, so slot i must match the bit that chmodHelper.can(i) reports for index
     * i.
     */
    private CheckBox[] permBoxes = 
            new CheckBox[9];
    
    private CheckBox setuidBox;
    private CheckBox setgidBox;
    private CheckBox stickyBox;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.properties_fragment_root_props, container, false);
    }
    
    @Override
    public void onViewCreated(final View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        //Recover saved helpers
        chownHelper = (ChownHelper) ((FilePropertiesActivity) getActivity()).getState("chown");
        // A restored helper keeps the owner list across recreation; otherwise a fresh one is made.
        if(chownHelper == null) {
            chownHelper = new ChownHelper();
        }
        // Left null when nothing was saved; fillAttributeData then builds it from the file's
        // permission string, and a restored one keeps the user's unapplied edits.
        chmodHelper = (ChmodHelper) ((FilePropertiesActivity) getActivity()).getState("chmod");

        //Get views
        permText = (TextView) root.findViewById(R.id.text_perm);
        octalText = (TextView) root.findViewById(R.id.text_octal);
        ViewGroup permGrid = (ViewGroup) root.findViewById(R.id.grid_perm);

        //Iterate the grid children to add all checkboxes to the listener
        int index = 0;
        // Only checkable children take slots, so non-checkbox rows such as labels can sit in the
        // grid; the array has nine slots for them.
        for(int i = 0, len = permGrid.getChildCount(); i < len; i++) {
            View row = permGrid.getChildAt(i);
            if(row instanceof CompoundButton) {
                ((CompoundButton)row).setOnCheckedChangeListener(this);
                permBoxes[index++] = (CheckBox) row;
            }
        }

        //Get and modify the special fields
        setuidBox = (CheckBox) root.findViewById(R.id.cb_setuid);
        setuidBox.setOnCheckedChangeListener(this);
        setgidBox = (CheckBox) root.findViewById(R.id.cb_setgid);
        setgidBox.setOnCheckedChangeListener(this);
        stickyBox = (CheckBox) root.findViewById(R.id.cb_sticky);
        stickyBox.setOnCheckedChangeListener(this);

        //And chown buttons
        ownerText = (TextView) root.findViewById(R.id.text_owner);
        groupText = (TextView) root.findViewById(R.id.text_group);
        // Picking only updates the label and tag; nothing is changed on disk until the chown apply
        // button is pressed.
        root.findViewById(R.id.button_owner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOwner(new AsyncReturn<ChownHelper.Owner>() {
                    @Override
                    public void onReturn(ChownHelper.Owner in) {
                        //Set values
                        ownerText.setText(in.getName());
                        ownerText.setTag(in);
                    }
                });
            }
        });
        root.findViewById(R.id.button_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOwner(new AsyncReturn<ChownHelper.Owner>() {
                    @Override
                    public void onReturn(ChownHelper.Owner in) {
                        //Set values
                        groupText.setText(in.getName());
                        groupText.setTag(in);
                    }
                });
            }
        });

        //And apply buttons
        chmodButton = root.findViewById(R.id.button_apply_chmod);
        chmodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recursive option is read at click time, so toggling it needs no listener.
                boolean recursive = ((CheckBox)root.findViewById(R.id.cb_recursive_chmod)).isChecked();
                applyChmod(recursive);
            }
        });
        chownButton = root.findViewById(R.id.button_apply_chown);
        chownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean recursive = ((CheckBox)root.findViewById(R.id.cb_recursive_chown)).isChecked();
                applyChown(recursive);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Helpers go to the activity rather than the Bundle, so they need not be parcelable.
        super.onSaveInstanceState(outState);
        //Save helpers
        ((FilePropertiesActivity) getActivity()).saveState("chmod", chmodHelper);
        ((FilePropertiesActivity) getActivity()).saveState("chown", chownHelper);
    }

    @Override
    public void onFileSystemReady(SEFile file, FileSystem fileSystem) {
        this.file = file;
        this.fileSystem = fileSystem;
        // A null list means single-file mode for every later apply.
        this.files = ((FilePropertiesActivity) getActivity()).getFileList();
        //Fill owner/group/perm and initialize helpers
        fillAttributeData((RootFile) file);
    }

    @Override
    public WalkerVisitor getWalkerWatcher() {
        // Null means this fragment needs no tree walk; the walker callback below is empty for the
        // same reason.
        return null;
    }

    @Override
    public void onWalkerFinished(FileTreeWalker walker) {
        //NOOP
    }

    /**
     * The file is cast from SEFile by the caller, so this screen only supports RootFile instances.
     */
    void fillAttributeData(RootFile file) {
        if(chmodHelper == null) {
            //Build the chmod helper from the initial permissions
            // If the permissions are empty, we will use a standard permission set
            String initPerm = file != null && !Utils.isStringEmpty(file.getPermissions()) ? file.getPermissions() :
                    "----------";
            chmodHelper = new ChmodHelper(initPerm);
        }
        //Set special attributes
        this.setuidBox.setChecked(chmodHelper.isSetuid());
        this.setgidBox.setChecked(chmodHelper.isSetgid());
        this.stickyBox.setChecked(chmodHelper.isSticky());
        //Set the default permissions, *issuing an action for each one*
        for(int i = 0; i < permBoxes.length; i++) {
            // Each setChecked that changes state fires onCheckedChanged, which writes the same
            // value back into the helper and refreshes the text, so the helper must already exist
            // here.
            permBoxes[i].setChecked(chmodHelper.can(i));
        }
        permText.setText(chmodHelper.toString());
        octalText.setText(chmodHelper.toOctalString());
        //Owner / group
        ChownHelper.Owner owner = chownHelper.fromId(
                file == null ? 0 : file.getOwner());
        ChownHelper.Owner group = chownHelper.fromId(
                file != null ? file.getGroup() : 0);
        // With no file, id 0 is looked up for both owner and group.
        ownerText.setText(owner.getName());
        groupText.setText(group.getName());

        // Setting the tags here lets chown work even if the user never opens a picker.
        ownerText.setTag(owner);
        groupText.setTag(group);
    }

    /**
     * One dialog type serves both owner and group; the callback decides which label and tag
     * receive the result.
     */
    void selectOwner(AsyncReturn<ChownHelper.Owner> callback) {
        OwnersDialog ownersDialog = new OwnersDialog();
        ownersDialog.setCallback(callback);
        ownersDialog.show(getFragmentManager(), "owners");
    }

    /**
     * The mode is sent as the helper's octal string. On failure an alert shows the message and no
     * event is dispatched, so the in-memory files keep their old attributes.
     */
    void applyChmod(boolean recursive) {
        if(chmodHelper == null) {
            //Weird state, somehow we don't have a helper.
            SELog.w("chmod helper is null!");
            return;
        }
        String mode = chmodHelper.toOctalString();
        //Do chmod
        try {
            if(files != null) {
                RootUtils.chmod(files, mode, recursive);
            } else {
                // Used only when no file list was supplied.
                RootUtils.chmod(file, mode, recursive);
            }
        } catch (SEException e) {
            Dialogs.showAlertDialog(getActivity(), R.string.error, e.getMessage());
            return;
        }
        //Congratulations
        Toast.makeText(getActivity(), R.string.changes_applied, Toast.LENGTH_SHORT).show();
        dispatchEvent();
    }

    /**
     * Ids come from the label tags, which are set in fillAttributeData or by a picker, so this
     * relies on onFileSystemReady having run.
     */
    void applyChown(boolean recursive) {
        ChownHelper.Owner owner = (ChownHelper.Owner) ownerText.getTag();
        ChownHelper.Owner group = (ChownHelper.Owner) groupText.getTag();
        //Do chown
        try {
            if(files != null) {
                // The list form mirrors applyChmod: the list wins over the single file.
                RootUtils.chown(files, owner.getId(), group.getId(), recursive);
            } else {
                RootUtils.chown(file, owner.getId(), group.getId(), recursive);
            }
        } catch (SEException e) {
            Dialogs.showAlertDialog(getActivity(), R.string.error, e.getMessage());
            return;
        }
        //Congratulations
        Toast.makeText(getActivity(), R.string.changes_applied, Toast.LENGTH_SHORT).show();
        dispatchEvent();
    }

    /**
     * Called after either apply. It writes the current permission string and the tagged owner and
     * group into every affected file, whichever of the two was applied.
     */
    void dispatchEvent() {
        //Create new modify events for the files involved
        String permString = chmodHelper.toString();
        ChownHelper.Owner owner = (ChownHelper.Owner) ownerText.getTag();
        ChownHelper.Owner group = (ChownHelper.Owner) groupText.getTag();
        List<SEFile> fileList = files;
        // In single-file mode a one-element list lets the same loop handle both cases.
        if(fileList == null) {
            //Build our own list
            fileList = new ArrayList<SEFile>();
            fileList.add(file);
        }
        for(SEFile file : fileList) {
            // Each file must be a RootFile for the setters. A copy is taken before they run, so
            // the event can carry the state before and after the change.
            RootFile rootFile = (RootFile) file;
            //Keep a copy of the previous state for the event
            SEFile oldFile = new SEFile(file);
            //Set the new permission string, owner and group
            rootFile
                    .setPermissions(permString)
                    .setOwner(owner.getId())
                    .setGroup(group.getId());
            // Listeners of the file system receive the old copy and the updated file as a pair.
            fileSystem.dispatchModifiedEvent(oldFile, rootFile);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean b) {
        // The helper can be null before fillAttributeData runs, since the listeners are attached
        // in onViewCreated.
        if(chmodHelper == null) {
            //Weird state, somehow we don't have a helper.
            return;
        }
        //Change the helper element and reflect it on the view
        switch (view.getId()) {
            case R.id.cb_or:
                chmodHelper.setOwner(b, 'r');
                break;
            case R.id.cb_ow:
                chmodHelper.setOwner(b, 'w');
                break;
            case R.id.cb_ox:
                chmodHelper.setOwner(b, 'x');
                break;
            case R.id.cb_gr:
                chmodHelper.setGroup(b, 'r');
                break;
            case R.id.cb_gw:
                chmodHelper.setGroup(b, 'w');
                break;
            case R.id.cb_gx:
                chmodHelper.setGroup(b, 'x');
                break;
            case R.id.cb_glr:
                chmodHelper.setGlobal(b, 'r');
                break;
            case R.id.cb_glw:
                chmodHelper.setGlobal(b, 'w');
                break;
            case R.id.cb_glx:
                chmodHelper.setGlobal(b, 'x');
                break;
            case R.id.cb_setuid:
                // 2048, 1024 and 512 are octal 04000, 02000 and 01000, the standard Unix setuid,
                // setgid and sticky bits.
                chmodHelper.setSpecial(b, 2048);
                break;
            case R.id.cb_setgid:
                chmodHelper.setSpecial(b, 1024);
                break;
            case R.id.cb_sticky:
                chmodHelper.setSpecial(b, 512);
                break;
        }
        // Both texts are refreshed after every toggle, so they always match the helper that
        // applyChmod reads.
        permText.setText(chmodHelper.toString());
        octalText.setText(chmodHelper.toOctalString());
    }
}

/*
 * Holds per-folder display settings (a sort comparator, a list layout and a hidden flag) keyed by
 * a file id, a parent id and a file system id. Every setter returns the same instance, so values
 * are built by chained calls. DirectoryMetadataTable fills it from database rows and saves it
 * back. It also travels inside a Parcel: writeToParcel and the Parcel constructor must handle the
 * fields in the same order, with the comparator and list type sent as enum ordinals and -1 for
 * null.
 */
package com.velvatra.superexplorer2.panel.dirinfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.superexplorer2.common.database.TableRow;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.ordering.FileNameComparator;
import com.velvatra.superexplorer2.common.ordering.OrderedComparator;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.preferences.Preferences;

/**
 * An entity class for storing folder metadata ({@link ListType},
 * {@link com.velvatra.superexplorer2.common.ordering.OrderedComparator}) in the database.
 * Its access is managed by the {@link DirectoryMetadataTable}.
 */
public class DirectoryMetadata implements Parcelable, TableRow {
    private long id;
    private String fileId;
    private String parentId;
    private long fileSystemId;
    /**
     * Kept as a raw type; getSort hands it out as a comparator of SEFile without any check.
     */
    private OrderedComparator sort;
    private ListType listType;
    private boolean hidden;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public DirectoryMetadata setId(long id) {
        this.id = id;
        return this;
    }

    public String getFileId() {
        return fileId;
    }

    public DirectoryMetadata setFileId(String fileId) {
        this.fileId = fileId;
        return this;
    }

    public String getParentId() {
        return parentId;
    }

    public DirectoryMetadata setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public long getFileSystemId() {
        return fileSystemId;
    }

    public DirectoryMetadata setFileSystemId(long fileSystemId) {
        this.fileSystemId = fileSystemId;
        return this;
    }

    /**
     * The unchecked warning comes from returning the raw field under a generic type.
     */
    @SuppressWarnings("unchecked")
    public OrderedComparator<SEFile> getSort() {
        return sort;
    }

    public DirectoryMetadata setSort(OrderedComparator sort) {
        this.sort = sort;
        return this;
    }

    public ListType getListType() {
        return listType;
    }

    public DirectoryMetadata setListType(ListType listType) {
        this.listType = listType;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public DirectoryMetadata setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(fileId);
        dest.writeString(parentId);
        dest.writeLong(fileSystemId);
        // -1 marks a missing comparator, and the order int follows only when one exists. With a
        // null sort the next int in the Parcel is already the list type, so the reader must test
        // the same sentinel first.
        dest.writeInt(sort == null ? -1 : sort.getType().ordinal());
        if (sort != null) {
            dest.writeInt(sort.getOrder());
        }
        dest.writeInt(listType != null ? listType.ordinal() : -1);
        // The boolean goes into the Parcel as a single byte, 1 or 0.
        dest.writeByte(hidden ? (byte) 1 : (byte) 0);
    }

    /**
     * Used by DirectoryMetadataTable, which builds rows through the chained setters.
     */
    public DirectoryMetadata() {
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; any change to one side
     * must be mirrored in the other.
     */
    DirectoryMetadata(Parcel in) {
        this.id = in.readLong();
        this.fileId = in.readString();
        this.parentId = in.readString();
        this.fileSystemId = in.readLong();
        int comparatorPosition = in.readInt();
        // The ordinal indexes Type.values(), so the writing and reading sides must share the same
        // enum order.
        this.sort = comparatorPosition == -1 ? null : OrderedComparator.ofType(OrderedComparator.Type.values()[comparatorPosition]);
        if (sort != null) {
            // Read only when a comparator exists, matching the conditional write.
            sort.setOrder(in.readInt());
        }
        if (sort instanceof FileNameComparator) {
            ((FileNameComparator) sort).setNumberAware(!Preferences.areHeadersEnabled());
        }
        int listTypePosition = in.readInt();
        // -1 restores a null list type; any other value is taken as a ListType ordinal.
        this.listType = listTypePosition == -1 ? null : ListType.values()[listTypePosition];
        this.hidden = in.readByte() != 0;
    }

    /**
     * Parcelable needs this to recreate instances; it delegates to the package-private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<DirectoryMetadata> CREATOR = new Parcelable.Creator<DirectoryMetadata>() {
        public DirectoryMetadata createFromParcel(Parcel source) {
            return new DirectoryMetadata(source);
        }

        public DirectoryMetadata[] newArray(int size) {
            return new DirectoryMetadata[size];
        }
    };
}

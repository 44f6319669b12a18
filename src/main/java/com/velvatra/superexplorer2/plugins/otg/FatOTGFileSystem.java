/*
 * Exposes a FAT32 partition of a USB device through fat32-lib, with the partition wrapped as a
 * block device. A file's identity is its absolute path, so each operation finds its entry by
 * walking that path from the root directory with entry or directory, and fill writes the path,
 * parent path and attributes back into the SEFile. Every change to the volume is followed by
 * mFat.flush(). The boot and FSInfo sectors are read directly only to work out the quota.
 */
package com.velvatra.superexplorer2.plugins.otg;

import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.plugin.interfaces.OTGFileSystem;
import com.velvatra.superexplorer2.files.stream.MediaStreamingService;
import com.velvatra.superexplorer2.filesystem.FileMetadata;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.filesystem.usb.Partition;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatLfnDirectory;
import de.waldheinz.fs.fat.FatLfnDirectoryEntry;

/**
 * A FAT32 partition of a USB stick, read and written with fat32-lib through the project's SCSI
 * driver. Paths are the identities; the root is "/".
 */
public class FatOTGFileSystem extends OTGFileSystem {

    /**
     * Block device over the partition; getQuotaImpl reads raw sectors through it.
     */
    private PartitionBlockDevice mDevice;
    private FatFileSystem mFat;
    private SEFile mRoot;

    public FatOTGFileSystem(FileSystemDescriptor descriptor, Partition partition) {
        super(descriptor, partition);
    }

    @Override
    protected SEFile openOTGFileSystem(OpenCallback callback) throws SEException {
        try {
            mDevice = new PartitionBlockDevice(getPartition());
            // The false argument is fat32-lib's read-only flag, so the volume is opened for
            // writing.
            mFat = FatFileSystem.read(mDevice, false);
            mRoot = SEFile.root(LocationType.USB);
            // The root is named after the volume; OTGFileSystem names an unlabelled one.
            String label = mFat.getVolumeLabel();
            // FAT pads a volume label with spaces, so it is trimmed; a null label is left for
            // OTGFileSystem to name.
            mRoot.setDisplayName(label == null ? null : label.trim());
            return mRoot;
        } catch (IOException e) {
            throw SEException.ioError(e, LocationType.USB);
        }
    }

    @Override
    protected void closeImpl() {
        try {
            // Null when opening failed.
            if (mFat != null) {
                mFat.close();
            }
        } catch (IOException e) {
            // A close error is only logged, so super.closeImpl still runs.
            SELog.e(e);
        }
        super.closeImpl();
    }

    /**
     * The entry at the path, or null if there is none.
     */
    private FsDirectoryEntry entry(String path) throws IOException {
        // "/DCIM/a.jpg" splits into "", "DCIM" and "a.jpg": the empty part is skipped, DCIM is
        // looked up in the root and a.jpg in DCIM. For "/" there are no names, so the result is
        // null.
        FsDirectory dir = mFat.getRoot();
        FsDirectoryEntry entry = null;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            if (dir == null) return null;
            entry = dir.getEntry(name);
            if (entry == null) return null;
            // A file met before the last name sets dir to null, so any further name gives null.
            dir = entry.isDirectory() ? entry.getDirectory() : null;
        }
        return entry;
    }

    private FsDirectory directory(String path) throws IOException, SEException {
        // The root has no entry of its own, so it is handled here.
        if ("/".equals(path)) return mFat.getRoot();
        FsDirectoryEntry entry = entry(path);
        // A missing path and a path naming a file both fail as directory not found.
        if (entry == null || !entry.isDirectory()) throw SEException.dirNotFound(path);
        return entry.getDirectory();
    }

    private FsDirectoryEntry existing(SEFile file) throws IOException, SEException {
        FsDirectoryEntry entry = entry(file.getPath());
        if (entry == null) throw SEException.notFound(file);
        return entry;
    }

    private void fill(SEFile file, FsDirectoryEntry entry, String parentPath) throws IOException {
        // "/DCIM" and "a.jpg" give "/DCIM/a.jpg", which is also the id, while the parent path
        // becomes the parent id.
        String path = Utils.appendPathSegment(parentPath, entry.getName());
        file.setPathAndName(path)
                .setId(path)
                .setParentId(parentPath)
                .setType(entry.isDirectory() ? SEFile.Type.DIRECTORY : SEFile.Type.FILE)
                .setLocationType(LocationType.USB)
                .setIsHidden(((FatLfnDirectoryEntry) entry).isHiddenFlag())
                .setTimestamp(entry.getLastModified());
        // Only files get a size; directories keep the default.
        if (entry.isFile()) {
            file.setSize(entry.getFile().getLength());
        }
    }

    @Override
    protected List<SEFile> listImpl(SEFile file, FileFilter filter) throws SEException {
        try {
            List<SEFile> result = new ArrayList<>();
            for (FsDirectoryEntry entry : directory(file.getPath())) {
                // Subdirectories hold "." and ".." entries.
                if (".".equals(entry.getName()) || "..".equals(entry.getName())) continue;
                SEFile next = new SEFile();
                fill(next, entry, file.getPath());
                if (filter == null || filter.accept(next)) {
                    result.add(next);
                }
            }
            return result;
        } catch (IOException e) {
            throw SEException.ioError(e, LocationType.USB);
        }
    }

    @Override
    protected InputStream readImpl(SEFile file, long skip) throws SEException {
        try {
            final FsFile fsFile = existing(file).getFile();
            // A one-element array so the anonymous stream can advance its position; it starts at
            // the skip offset.
            final long[] position = {skip};
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    // A single-byte read goes through the bulk read; masking with 0xFF keeps byte
                    // 0xFF from being read as -1.
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
                }

                @Override
                public int read(byte[] buffer, int offset, int count) throws IOException {
                    // For a 10-byte file at position 8, a read of 4 returns 2 bytes; the next read
                    // finds 0 left and returns -1, as does any read from a skip past the end.
                    int n = (int) Math.min(count, fsFile.getLength() - position[0]);
                    if (n <= 0) return -1;
                    // Reads at the absolute position, so no earlier bytes are read.
                    fsFile.read(position[0], ByteBuffer.wrap(buffer, offset, n));
                    position[0] += n;
                    return n;
                }
            };
        } catch (IOException e) {
            throw SEException.ioError(e, LocationType.USB);
        }
    }

    @Override
    protected boolean writeImpl(SEInputStream contents, SEFile file, boolean overwrite) throws SEException {
        try {
            FsDirectory parent = directory(file.getParentPath());
            // An existing entry of that name is reused; otherwise a new one is created.
            FsDirectoryEntry entry = parent.getEntry(file.getName());
            if (entry == null) entry = parent.addFile(file.getName());
            FsFile fsFile = entry.getFile();
            // Truncating first means a shorter new content leaves none of the old bytes behind.
            fsFile.setLength(0);
            byte[] buffer = new byte[64 * 1024];
            long position = 0;
            int n;
            // Writing stops at the first read that returns 0 or less.
            while ((n = contents.read(buffer)) > 0) {
                fsFile.write(position, ByteBuffer.wrap(buffer, 0, n));
                position += n;
            }
            entry.setLastModified(contents.getModificationDate());
            // Flushed at once, so the stick holds the file even if it is pulled without closing.
            mFat.flush();
            // Refilled from the entry, so the file gets its new size and time.
            fill(file, entry, file.getParentPath());
            return true;
        } catch (IOException e) {
            throw SEException.ioError(e, LocationType.USB);
        }
    }

    @Override
    protected boolean mkdirImpl(SEFile file) throws SEException {
        return add(file, true);
    }

    @Override
    protected boolean mkfileImpl(SEFile file) throws SEException {
        return add(file, false);
    }

    private boolean add(SEFile file, boolean directory) throws SEException {
        try {
            FsDirectory parent = directory(file.getParentPath());
            // The parent must exist, or directory throws directory not found.
            FsDirectoryEntry entry = directory ? parent.addDirectory(file.getName()) : parent.addFile(file.getName());
            // Flushed before fill, so the entry is on the stick when success is returned.
            mFat.flush();
            fill(file, entry, file.getParentPath());
            return true;
        } catch (IOException e) {
            throw SEException.ioError(e, LocationType.USB);
        }
    }

    @Override
    protected void deleteImpl(SEFile file) throws SEException {
        try {
            // The streaming service is told before the entry goes away.
            MediaStreamingService.onFileDeleted(file);
            // Removes by name from the directory that holds the entry.
            existing(file).getParent().remove(file.getName());
            mFat.flush();
        } catch (IOException e) {
            throw SEException.ioError(e, LocationType.USB);
        }
    }

    /**
     * A missing path gives a file with only its path and name, which does not exist.
     */
    @Override
    protected SEFile getFileInstanceImpl(String identity, SEFile referer) throws SEException {
        try {
            FsDirectoryEntry entry = entry(identity);
            SEFile result = new SEFile();
            if (entry != null) {
                // "/DCIM/a.jpg" is filled under the parent path "/DCIM".
                fill(result, entry, Utils.getParentPath(identity));
            } else {
                result.setPathAndName(identity).setParentId(Utils.getParentPath(identity));
            }
            return result;
        } catch (IOException e) {
            throw SEException.ioError(e, LocationType.USB);
        }
    }

    /**
     * fat32-lib reports no space (-1), so the quota comes from the boot sector's size and the
     * free cluster count of the FAT32 FSInfo sector, which fat32-lib keeps up to date.
     */
    @Override
    protected Quota getQuotaImpl(String identity) throws SEException {
        try {
            // FAT stores its numbers little-endian, so the sector buffer reads them in that order.
            ByteBuffer boot = ByteBuffer.allocate(mDevice.getSectorSize()).order(ByteOrder.LITTLE_ENDIAN);
            mDevice.read(0, boot);
            // By the FAT32 layout, offset 11 holds bytes per sector, 13 sectors per cluster, 32
            // the total sector count and 48 the FSInfo sector number; 512-byte sectors with 8 per
            // cluster give 4096-byte clusters.
            int sectorSize = boot.getShort(11) & 0xFFFF;
            long clusterSize = (long) sectorSize * (boot.get(13) & 0xFF);
            // The masks read the 32-bit counts as unsigned, so volumes of more than 2^31 sectors
            // stay positive.
            long total = (boot.getInt(32) & 0xFFFFFFFFL) * sectorSize;
            ByteBuffer info = ByteBuffer.allocate(mDevice.getSectorSize()).order(ByteOrder.LITTLE_ENDIAN);
            mDevice.read((long) (boot.getShort(48) & 0xFFFF) * sectorSize, info);
            // Offset 488 of FSInfo is the free cluster count; 1000 free clusters of 4096 bytes
            // give 4,096,000 bytes free.
            long free = (info.getInt(488) & 0xFFFFFFFFL) * clusterSize;
            // Used space is the total less the free space.
            return new Quota(total, total - free);
        } catch (IOException e) {
            throw SEException.ioError(e, LocationType.USB);
        }
    }

    @Override
    protected boolean copyImpl(SEFile file, SEFile destination, boolean overwrite) throws SEException {
        // No instant copy: files are copied through read and write.
        throw SEException.notSupported();
    }

    /**
     * Moves the entry to another folder of the stick, under the destination's name.
     */
    @Override
    protected boolean moveImpl(SEFile file, SEFile destination, boolean overwrite) throws SEException {
        try {
            MediaStreamingService.onFileDeleted(file);
            FatLfnDirectoryEntry entry = (FatLfnDirectoryEntry) existing(file);
            FatLfnDirectory target = (FatLfnDirectory) directory(destination.getParentPath());
            // With overwrite, an entry already holding the target name is removed first, so the
            // move can take that name.
            if (overwrite && target.getEntry(destination.getName()) != null) {
                target.remove(destination.getName());
            }
            // Moves the entry into the target directory and renames it in one step.
            entry.moveTo(target, destination.getName());
            mFat.flush();
            fill(destination, entry, destination.getParentPath());
            return true;
        } catch (IOException e) {
            throw SEException.ioError(e, LocationType.USB);
        }
    }

    @Override
    protected boolean renameImpl(SEFile file, SEFile destination) throws SEException {
        try {
            FsDirectoryEntry entry = existing(file);
            // The name changes in place; the entry stays in its folder.
            entry.setName(destination.getName());
            mFat.flush();
            fill(destination, entry, destination.getParentPath());
            return true;
        } catch (IOException e) {
            throw SEException.ioError(e, LocationType.USB);
        }
    }

    @Override
    public List<SEFile> getRoots() {
        return Arrays.asList(mRoot);
    }

    @Override
    public void onIterrupt() {
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public void unlock(String password) throws SEException {
    }

    @Override
    public boolean isStreamSkippingSupported() {
        // readImpl starts at the skip offset without reading the bytes before it.
        return true;
    }

    @Override
    public List<FileMetadata> extractMetadata(SEFile file) {
        return null;
    }

    @Override
    public boolean owns(SEFile file) {
        return false;
    }

    @Override
    public ResultsChunk search(Criteria criteria, ResultsChunk resultsChunk) throws SEException {
        //not supported
        return null;
    }

    @Override
    public InputStream readThumbnail(SEFile file) throws SEException {
        // The thumbnail is the whole file content.
        return read(file);
    }

    @Override
    public LocationType getLocationType() {
        return LocationType.USB;
    }

    @Override
    public boolean isCacheEnabled() {
        // Listings are not cached.
        return false;
    }

    /**
     * No instant copy and no public links; a folder is deleted only once it is empty, since
     * fat32-lib would drop a full one without freeing its files' clusters.
     */
    @Override
    public boolean isFeatureSupported(int feature) {
        switch (feature) {
            case FEATURE_INSTANT_COPY:
            case FEATURE_DELETE_NON_EMPTY_DIR:
            case FEATURE_PUBLIC_LINKS:
                return false;
            default:
                return true;
        }
    }
}

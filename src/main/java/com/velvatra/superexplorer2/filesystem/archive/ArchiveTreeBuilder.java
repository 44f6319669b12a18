/*
 * Turns the items of an opened 7-Zip archive into SEFile entries in an ArchiveFileMap and corrects
 * how their paths are decoded. getFileList reads each item, treating names as ISO-8859-1 text, and
 * feeds every path to a CharsetDetector when no encoding is given. build then picks the given or
 * the detected charset and, unless it is ISO-8859-1, re-decodes each path before adding it to the
 * map. The map's isEncrypted flag is set while the items are read.
 */
package com.velvatra.superexplorer2.filesystem.archive;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEFile.Type;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.util.encoding.CharsetDetector;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.simple.ISimpleInArchive;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;

public class ArchiveTreeBuilder {
	
	public static ArchiveFileMap build(IInArchive archive, String archiveFileName, String encoding) throws SevenZipException, SEException {
		ArchiveFileMap map = new ArchiveFileMap();
		
		// ISO-8859-1 maps each of the 256 byte values to one character, so names read this way can
		// be turned back into their original bytes.
		Charset origargCharset = Charset.forName("iso-8859-1");
		CharsetDetector detector = null;
		if (encoding == null) {
			detector = new CharsetDetector(Charset.forName("iso-8859-1"));
		}
		
		List<SEFile> files = getFileList(archive, archiveFileName, detector, map);
		
		//use the given encoding, otherwise the detected one
		Charset charset = null;
		if (detector == null) {
			// An unknown encoding name makes Charset.forName throw, which fails the whole build.
			charset = Charset.forName(encoding);
		} else {
			charset = detector.getDetectedCharset();
		}
		
		//reencode only when the charset differs from the original one
		if (charset.equals(origargCharset)) {
			charset = null;
		}
		
		for (SEFile f : files) {
			if (charset != null) {
				reencode(f, origargCharset, charset);
			}
			map.add(f);
		}
		
		return map;
	}
	
	private static void reencode(SEFile f, Charset origargCharset, Charset charset) {
		String s = f.getPath();
		// a name 7-Zip already decoded beyond ISO-8859-1 (e.g. a UTF-8 flagged zip) has no raw bytes to recover
		if (!origargCharset.newEncoder().canEncode(s)) {
			return;
		}
		// Example: the bytes C3 A9 read as ISO-8859-1 give "Ã©"; getBytes restores C3 A9, and
		// decoding them with UTF-8 yields "é". Both path and name are replaced.
		f.setPathAndName(new String(s.getBytes(origargCharset), charset));
	}

	private static List<SEFile> getFileList(IInArchive archive, String archiveFileName, CharsetDetector charsetDetector, ArchiveFileMap map) throws SevenZipException {
		ISimpleInArchive simpleInterface = archive.getSimpleInterface();
		ISimpleInArchiveItem[] archiveItems = simpleInterface.getArchiveItems();
		List<SEFile> files = new ArrayList<SEFile>();
		for (int i = 0, length = archiveItems.length; i < length; i++) {
			ISimpleInArchiveItem entry = archiveItems[i];
			String path = entry.getPath();
			if (Utils.isStringEmpty(path)) {
				// An item with no path is named after the archive file without its extension,
				// placed directly under the root.
				path = "/" + Utils.cutExtension(archiveFileName); 
			}
			
			if (charsetDetector != null) {
				charsetDetector.update(path);
			}
			long size = entry.getSize();
			long ts = Utils.getTimestamp(entry.getLastWriteTime());
			// The id is the item's index in the archive, which is the index used later to extract
			// the item.
			SEFile se = new SEFile()
				.setId(String.valueOf(i))
				.setPath(path)
				.setName(Utils.getNameFromPath(path))
				.setSize(size)
				.setTimestamp(ts)
				.setParentId(Utils.getParentPath(path))
				.setType(isDirectory(i, archive) ? Type.DIRECTORY : Type.FILE)
				.setLocationType(LocationType.ARCHIVE)
				.blockThumbnails(true);
			// Items whose derived name is empty are dropped, and only the items that are kept
			// count towards isEncrypted.
			if (!Utils.isStringEmpty(se.getName())) {
				files.add(se);
				map.isEncrypted |= entry.isEncrypted();
			}
		}
		return files;
	}
	
	public static boolean isDirectory(int pos, IInArchive archive) {
		boolean result = false;
		try {
			// A null or false IS_FOLDER value, or a failed property read, counts as a file.
			Boolean val = (Boolean) archive.getProperty(pos, PropID.IS_FOLDER);
			result = Boolean.TRUE.equals(val);
		} catch (SevenZipException e) {
			SELog.w(e);
		}
		return result;
	}
}

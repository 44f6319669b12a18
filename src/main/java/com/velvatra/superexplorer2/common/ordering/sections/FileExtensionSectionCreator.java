/*
 * Groups files into sections by extension. All folders share one localized title, and files
 * without an extension share an unknown-type title.
 */
package com.velvatra.superexplorer2.common.ordering.sections;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

public class FileExtensionSectionCreator<T extends SEFile> extends SectionCreator<T> {
  @Override
  public Section createSectionCore(T file, int position) {
    String typeName = getTypeName(file);
    long id = getSectionId(file);

    return new Section(id, typeName, position);
  }

  @Override
  protected long getSectionId(T file) {
    // The id is derived only from the title string, so all folders, or all files with the same
    // extension, map to the same id.
    return getTypeName(file).hashCode();
  }

  private static String getTypeName(SEFile f) {
    String typeName;
    if (f.isDirectory()) {
      typeName = ResUtils.getString(R.string.folders);
    } else {
      typeName = Utils.getExtension(f);
      // An empty extension would give an empty header, so the unknown-type label is used instead.
      if (Utils.isStringEmpty(typeName)) {
        typeName = ResUtils.getString(R.string.unknown_type);
      }
    }
    return typeName;
  }
}

/*
 * Groups files into sections by the first character of their display name, in upper case. Names
 * starting with a dot get a localized hidden title instead.
 */
package com.velvatra.superexplorer2.common.ordering.sections;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.ordering.OrderedComparator;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.Locale;

public class FileNameSectionCreator<T extends SEFile> extends SectionCreator<T> {
  @Override
  public Section createSectionCore(T file, int position) {
    // The display name must be non-empty, since substring(0, 1) throws on an empty string.
    String title = file.getDisplayName().substring(0, 1).toUpperCase(Locale.ENGLISH);

    if (title.charAt(0) == '.') {
      // A separate hidden-folders title is used only when folders are ordered first.
      if (file.isDirectory() && OrderedComparator.sFoldersFirst) {
        title = ResUtils.getString(R.string.hidden_folders);
      } else {
        title = ResUtils.getString(R.string.hidden_files);
      }
    }
    long id = getSectionId(file);

    return new Section(id, title, position);
  }

  @Override
  protected long getSectionId(T file) {
    // Hidden folders and hidden files both get the id '.', so they differ only in their title
    // text.
    return Character.toUpperCase(file.getDisplayName().charAt(0));
  }
}

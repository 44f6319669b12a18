/*
 * Groups files into six fixed size ranges; the section id is also the index of the range label.
 */
package com.velvatra.superexplorer2.common.ordering.sections;

import com.velvatra.superexplorer2.filesystem.SEFile;

public class FileSizeSectionCreator<T extends SEFile> extends SectionCreator<T> {
  private static final String[] SECTIONS = {"< 1KB", "1KB - 1MB",
    "1MB - 10MB", "10MB - 100MB", "100MB - 1GB", "> 1GB"};

  @Override
  public Section createSectionCore(T file, int position) {
    long sectionId = getSectionId(file);
    return new Section(sectionId, SECTIONS[(int) sectionId], position);
  }

  @Override
  protected long getSectionId(T file) {
    long fileSize = file.getSize();
    // For example, 5,000,000 bytes is at least 1,048,576 and below 10,485,760, so it gets id 2 and
    // the label "1MB - 10MB".
    return fileSize < 1024 ? 0 : fileSize < 1024 * 1024 ? 1 : fileSize < 10 * 1024 * 1024 ? 2
      : fileSize < 100 * 1024 * 1024 ? 3 : fileSize < 1024 * 1024 * 1024 ? 4 : 5;
  }
}

/*
 * Groups files into sections by the calendar month of their timestamp, using the start of that
 * month in the default time zone as the section id and a month-and-year title.
 */
package com.velvatra.superexplorer2.common.ordering.sections;

import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileDateSectionCreator<T extends SEFile> extends SectionCreator<T> {
  private static final SimpleDateFormat sFormat = new SimpleDateFormat("MMMM yyyy");

  @Override
  public Section createSectionCore(T file, int position) {
    long id = getSectionId(file);
    String title = Utils.formatDate(id, sFormat);

    return new Section(id, title, position);
  }

  @Override
  protected long getSectionId(T file) {
    long timeInMillis = file.getTimestamp();
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(timeInMillis);

    // Truncating to midnight on the first of the month gives every file from the same month the
    // same id, so the base class keeps them in one section.
    c.set(Calendar.DAY_OF_MONTH, 1);
    c.set(Calendar.HOUR, 0);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);

    return c.getTimeInMillis();
  }
}

/*
 * Builds sections one at a time while a caller walks an ordered list, asking hasSectionForObject
 * and calling createSection when it returns false.
 */
package com.velvatra.superexplorer2.common.ordering.sections;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionCreator<T> {
  /**
   * Index of the latest entry in sections; -1 means none has been created yet.
   */
  int currentSectionIndex = -1;
  boolean closed;

  List<Section> sections = new ArrayList<>();
  Section recentSection;

  public int getSectionCount() {
    return sections.size();
  }

  public void clear() {
    sections.clear();
    currentSectionIndex = -1;
    closed = false;
    recentSection = null;
  }

  public Section[] toArray() {
    Section[] arr = new Section[getSectionCount()];
    sections.toArray(arr);
    return arr;
  }

  /**
   * Marks this creator as closed; from then on all objects share a single "recently added"
   * section.
   */
  public void close() {
    closed = true;
  }

  protected abstract long getSectionId(T object);

  public boolean hasSectionForObject(T object) {
    if (closed) {
      // Once closed, every later object joins the single recent section after it exists.
      return recentSection != null;
    }
    long id = getSectionId(object);

    // Only the latest section is compared, so objects with equal ids that are not adjacent end up
    // in separate sections.
    return currentSectionIndex >= 0 && sections.get(currentSectionIndex).id == id;
  }

  public Section createSection(T object, int position) {
    Section section;
    if (closed) {
      // Long.MAX_VALUE keeps this id apart from the ids that subclasses produce.
      recentSection = new Section(Long.MAX_VALUE, ResUtils.getString(R.string.recently_added), position);
      section = recentSection;
    } else {
      section = createSectionCore(object, position);
    }
    sections.add(section);
    // This keeps the index equal to sections.size() - 1.
    currentSectionIndex++;

    return section;
  }

  public int getCurrentSectionIndex() {
    return currentSectionIndex;
  }

  public abstract Section createSectionCore(T object, int position);
}

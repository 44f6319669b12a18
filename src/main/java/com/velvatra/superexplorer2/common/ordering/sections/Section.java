package com.velvatra.superexplorer2.common.ordering.sections;

/**
 * A section header: id of the group, its title and the adapter position of the header.
 */
public class Section {
  public long id;
  public String title;
  public int position;

  public Section(long id, String title, int position) {
    this.id = id;
    this.title = title;
    this.position = position;
  }

  /**
   * The title, as shown by a fast scroller's section indicator.
   */
  @Override
  public String toString() {
    return title;
  }
}

/*
 * The kinds of criterion that Criteria keys on, allowing one of each at a time.
 */
package com.velvatra.superexplorer2.filesystem.search;

public enum CriterionType {
    DATE, SIZE, FILE_TYPE, DIRECTORY
}

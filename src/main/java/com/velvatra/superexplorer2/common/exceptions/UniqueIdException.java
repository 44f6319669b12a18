/*
 * Empty checked exception extending Exception directly, outside both the SEException and
 * HttpException hierarchies.
 */
package com.velvatra.superexplorer2.common.exceptions;

public class UniqueIdException extends Exception {
}

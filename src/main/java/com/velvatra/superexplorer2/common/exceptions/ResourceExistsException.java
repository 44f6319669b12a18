package com.velvatra.superexplorer2.common.exceptions;

/**
 * This exception is thrown when an attempt is made to create already existing
 * resource.
 */
public class ResourceExistsException extends HttpException {
}

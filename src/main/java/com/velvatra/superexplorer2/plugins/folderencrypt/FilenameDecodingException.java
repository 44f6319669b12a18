/*
 * Wraps a failure to decode a file name as an SEException and reuses the cause's message as its
 * own.
 */
package com.velvatra.superexplorer2.plugins.folderencrypt;

import com.velvatra.superexplorer2.common.exceptions.SEException;

public class FilenameDecodingException extends SEException
{
    public FilenameDecodingException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}

/*
 * A pattern variable rewrites the name builder at an index and supplies help text.
 */
package com.velvatra.superexplorer2.operations.batch;

import com.velvatra.superexplorer2.filesystem.SEFile;

public interface Variable {

    public int apply(StringBuilder pattern, int startIndex, SEFile file);

    public String describe();
    
    public String pattern();
}

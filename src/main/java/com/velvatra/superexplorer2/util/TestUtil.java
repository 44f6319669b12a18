/*
 * Startup test hook; testAtStartup has an empty body and does nothing.
 */
package com.velvatra.superexplorer2.util;

public class TestUtil {

    public static void testAtStartup() {
    }

}

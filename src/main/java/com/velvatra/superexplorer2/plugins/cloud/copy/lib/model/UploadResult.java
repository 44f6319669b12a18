/*
 * Gson model of an upload reply, whose objects array holds the resulting entries.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy.lib.model;

public class UploadResult {

    private Entry[] objects;

    public Entry[] getObjects() {
        return objects;
    }
}

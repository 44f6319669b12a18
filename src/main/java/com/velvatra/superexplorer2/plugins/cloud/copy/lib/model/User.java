/*
 * Gson model of the account owner, read from snake_case JSON keys: first and last name, plus
 * storage figures.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy.lib.model;

public class User {

    private String first_name;

    private String last_name;

    private Storage storage;

    public String getFirstName() {
        return first_name;
    }

    public String getLastName() {
        return last_name;
    }

    public Storage getStorage() {
        return storage;
    }
}

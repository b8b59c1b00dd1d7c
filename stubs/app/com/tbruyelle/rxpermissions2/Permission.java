/*
 * Stand-in for RxPermissions' Permission (com.tbruyelle.rxpermissions2, not served on Maven
 * Central): one permission and whether it is granted. Written from the callers in this project.
 */
package com.tbruyelle.rxpermissions2;

public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}

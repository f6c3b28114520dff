// Stand-in for the RxPermissions library's Permission, which no registry this project reaches
// serves: one permission's name and Android's answer for it.
package com.tbruyelle.rxpermissions2;

public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}

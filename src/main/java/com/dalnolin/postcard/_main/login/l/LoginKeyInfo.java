/*
 * Serializable holder pairing a list of key strings with one position string; VersionInfo carries
 * a list of these.
 */
package com.dalnolin.postcard._main.login.l;

import java.io.Serializable;
import java.util.List;

public class LoginKeyInfo implements Serializable {

    private static final long serialVersionUID = -8640793983296359843L;

    public List<String> key;
    public String pos;

    public List<String> getKey() {
        return key;
    }

    public String getPos() {
        return pos;
    }
}

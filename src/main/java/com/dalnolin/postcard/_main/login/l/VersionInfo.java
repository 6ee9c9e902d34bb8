/*
 * Serializable record of a version code and name, two update flags, a list of LoginKeyInfo entries
 * and a list of strings.
 */
package com.dalnolin.postcard._main.login.l;

import java.io.Serializable;
import java.util.List;

public class VersionInfo implements Serializable {

    private static final long serialVersionUID = -7115930066142076012L;

    public int ver_code;
    public String ver_name;
    public boolean update;
    public boolean force;
    public List<LoginKeyInfo> adkey;
    public List<String> adpub;
}

package app.model;

import java.io.Serializable;

/**
 * Plain holder of four text values, all empty by default and set directly.
 */
public class TextFields implements Serializable {
    public String realServers = "";
    public String updateMessage = "";
    public String updatePath = "";
    public String versionCode = "";

    public TextFields() {}
}

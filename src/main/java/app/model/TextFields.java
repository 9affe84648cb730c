package app.model;

import java.io.Serializable;

/**
 * Four plain text holders, each starting as an empty string.
 */
public class TextFields implements Serializable {
    public String text1 = "";
    public String text2 = "";
    public String text3 = "";
    public String text4 = "";

    public TextFields() {}
}

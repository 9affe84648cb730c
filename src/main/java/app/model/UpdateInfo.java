package app.model;

import d.c.e.x.c_2;

import java.io.Serializable;

/**
 * App update details nested in the session response.
 */
public class UpdateInfo implements Serializable {

    @c_2("version_code")
    private int versionCode;

    @c_2("update_message")
    private String updateMessage;

    @c_2("update_path")
    private String updatePath = "";

    /**
     * Defaults to 10 when the response omits the field.
     */
    @c_2("rating_interval")
    private int ratingInterval = 10;

    public int getRatingInterval() {
        return ratingInterval;
    }

    public UpdateInfo() {
    }

    public void setUpdateMessage(String message) {
        this.updateMessage = message;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public void setUpdatePath(String path) {
        this.updatePath = path;
    }

    public String getUpdatePath() {
        return updatePath;
    }

    /**
     * A string that doesn't parse leaves the previous versionCode in place; it isn't reset to 0.
     */
    public void setVersionCode(String code)  {
        try {
            this.versionCode = Integer.parseInt(code);
        } catch (Exception e){}
    }

    public int getVersionCode() {
        return versionCode;
    }

}

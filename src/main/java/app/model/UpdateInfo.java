package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Holds the app update data nested in SessionInfo: version code, message, download path and rating
 * interval. setVersionCode accepts text and ignores any that does not parse.
 */
public class UpdateInfo implements Serializable {

    @SerializedName("version_code")
    private int versionCode;

    @SerializedName("update_message")
    private String updateMessage;

    @SerializedName("update_path")
    private String updatePath = "";

    /**
     * Defaults to 10 when the reply has no "rating_interval" key.
     */
    @SerializedName("rating_interval")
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
     * "42" sets 42; "", "4.2" or null throw inside parseInt and leave the earlier value, which is
     * 0 if none was ever set.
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

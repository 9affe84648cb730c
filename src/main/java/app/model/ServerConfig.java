/*
 * Holds the connection settings for one server as decrypted from the API, used singly by
 * fetchServer and verifyServer and as list items by fetchServerList. Gson fills the fields, so the
 * initializers only apply to keys the reply leaves out. Every field is package-private, and
 * outside code reads them through the getters.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServerConfig implements Serializable {
    @SerializedName("id")
    String serverId = "";

    @SerializedName("ip")
    String ip = "";

    /**
     * 443 is used only when the reply has no "port" key.
     */
    @SerializedName("port")
    int port = 443;

    @SerializedName("passwd")
    String password = "";

    @SerializedName("method")
    String method = "";

    @SerializedName("countryLong")
    String countryLong = "";

    @SerializedName("flag")
    String flag = "";

    @SerializedName("ck_UserID")
    String ckUserId = "";

    @SerializedName("ck_PubKey")
    String ckPubKey = "";

    @SerializedName("domainName")
    String domainName = "";

    @SerializedName("browser")
    String browser = "";

    /**
     * Kept as text even though the key suggests a number, and getNumConn returns it unparsed.
     */
    @SerializedName("num_conn")
    String numConn = "";

    /**
     * ApiHelper.verifyServer treats a reply whose value here is empty as a failure.
     */
    @SerializedName("configData")
    String configData = "";

    @SerializedName("download_url")
    String downloadUrl = "";

    @SerializedName("check_time")
    int checkTime = 0;

    @SerializedName("check_timeout")
    int checkTimeout = 0;

    @SerializedName("use_appsign")
    int useAppSign = 0;

    /**
     * Defaults to 1, not 0, when the reply has no "server_type" key.
     */
    @SerializedName("server_type")
    int serverType = 1;

    @SerializedName("v2ray_mode")
    String v2rayMode = "";

    public ServerConfig() {
    }

    public String getBrowser() {
        return browser;
    }

    public int getCheckTime() {
        return checkTime;
    }

    public int getCheckTimeout() {
        return checkTimeout;
    }

    public String getCkPubKey() {
        return ckPubKey;
    }

    public String getCkUserId() {
        return ckUserId;
    }

    public String getConfigData() {
        return configData;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFlag() {
        return flag;
    }

    /**
     * Turns the text id into an int: "12" gives 12, while "", "abc", "1.5", a null id or a value
     * past the int range all give 0, because each of these makes parseInt throw.
     */
    public int getServerIdInt() {
        try {
            return Integer.parseInt(serverId);
        } catch (Exception e){
            return 0;
        }
    }

    public String getIp() {
        return ip;
    }

    public String getMethod() {
        return method;
    }

    public String getNumConn() {
        return numConn;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public int getServerType() {
        return serverType;
    }

    public int getUseAppSign() {
        return useAppSign;
    }

    public String getV2rayMode() {
        return v2rayMode;
    }
}

package app.model;

import d.c.e.x.c_2;

import java.io.Serializable;

/**
 * One server entry as sent by the API. Fields without an initializer are not present; all have
 * defaults.
 */
public class ServerConfig implements Serializable {
    @c_2("id")
    String serverId = "";

    @c_2("ip")
    String ip = "";

    /**
     * Defaults to 443 when the response omits the port.
     */
    @c_2("port")
    int port = 443;

    @c_2("passwd")
    String password = "";

    @c_2("method")
    String method = "";

    @c_2("countryLong")
    String countryLong = "";

    @c_2("flag")
    String flag = "";

    @c_2("ck_UserID")
    String ckUserId = "";

    @c_2("ck_PubKey")
    String ckPubKey = "";

    @c_2("domainName")
    String domainName = "";

    @c_2("browser")
    String browser = "";

    @c_2("num_conn")
    String numConn = "";

    @c_2("configData")
    String configData = "";

    @c_2("download_url")
    String downloadUrl = "";

    @c_2("check_time")
    int checkTime = 0;

    @c_2("check_timeout")
    int checkTimeout = 0;

    @c_2("use_appsign")
    int useAppSign = 0;

    /**
     * Defaults to 1 when the response omits the field.
     */
    @c_2("server_type")
    int serverType = 1;

    @c_2("v2ray_mode")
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
     * A serverId that is missing or not numeric returns 0, so 0 can't be told apart from a real id
     * of 0.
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

package fsm1969.model;

import android.text.TextUtils;

import app.model.ServerConfig;
import fsm1969.App;

import java.io.Serializable;
import java.util.Locale;

/**
 * One server row. Type 1 is the "best choice" entry; the name set with setCountryName wins over
 * the config's country.
 */
public class ServerInfo implements Serializable {
    private ServerConfig config = new ServerConfig();
    private int type = 0;
    private String countryName = "";

    public void setConfig(ServerConfig config) {
        this.config = config;
    }

    public String getName() {
        return TextUtils.isEmpty(countryName) ? config.getCountryLong() : countryName;
    }

    public String getIp() {
        return config.getIp();
    }

    public int getId() {
        return config.getServerIdInt();
    }

    public boolean isBest() {
        return type == 1;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The drawable named after the config's flag, or 0 when there is none.
     */
    public int getFlagRes() {
        return App.AppContext.getResources().getIdentifier(config.getFlag().toLowerCase(Locale.ROOT), "drawable",
                App.AppContext.getPackageName());
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getProfileData() {
        return config.getConfigData();
    }
}

/*
 * Holds the ISP name from the nested "connection" object of a location reply.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IspInfo implements Serializable {
    @SerializedName("isp")
    public String isp = "";

    public IspInfo() {
    }
}

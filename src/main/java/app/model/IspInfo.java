package app.model;

import d.c.e.x.c_2;

import java.io.Serializable;

/**
 * Nested "connection" object inside the location response.
 */
public class IspInfo implements Serializable {
    @c_2("isp")
    public String isp = "";

    public IspInfo() {
    }
}

package app.model;

import d.c.e.x.c_2;

import java.io.Serializable;

/**
 * Response of the site-info lookup. Both fields start empty.
 */
public class SiteInfo implements Serializable {
    @c_2("description")
    public String description = "";
    @c_2("homepage")
    public String homepage = "";


    public SiteInfo() {
        description = "";
        homepage = "";
    }
}

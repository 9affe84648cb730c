/*
 * Orders ServerInfo entries by name with String.compareTo, which is case-sensitive: "Zurich" sorts
 * before "amsterdam", and a null name throws NullPointerException.
 */
package app.model;

import fsm1969.model.ServerInfo;

import java.util.Comparator;

public class ServerComparator implements Comparator<ServerInfo> {

    @Override
    public int compare(ServerInfo x, ServerInfo y) {
        return x.getName().compareTo(y.getName());
    }
}

/*
 * Empty serializable base type that server reply models such as SessionInfo extend.
 */
package app.model;

import java.io.Serializable;

public class BaseResponse implements Serializable {

    public BaseResponse() {

    }
}

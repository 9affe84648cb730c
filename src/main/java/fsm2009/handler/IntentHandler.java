/*
 * Callback contract for code that acts on a received Android Intent.
 */
package fsm2009.handler;

import android.content.Intent;

public interface IntentHandler {
     void handle(Intent intent);
}

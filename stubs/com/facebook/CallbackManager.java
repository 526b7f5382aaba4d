// Stand-in for the Facebook SDK's callback manager (com.facebook). The stand-in LoginManager
// reports results itself (posted to the main thread), so activity results are not needed here.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    CallbackManager() {
    }

    /** Nothing is waiting for an activity result here, so this never handles one. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}

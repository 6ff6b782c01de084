// Stand-in for the Facebook SDK's share part (see README): routes activity results to the dialogs
// that wait for them.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // No share dialog here waits for a result from another activity.
                    return false;
                }
            };
        }
    }
}

/*
 * Stand-in for the SocialAuth Android sign-in listener (org.brickred.socialauth.android), a
 * sign-in service that is not rebuilt here: told when a sign-in completes.
 */
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {
    void onComplete(Bundle values);
}

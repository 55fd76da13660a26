/*
 * Stand-in for the platform's account service. No account service runs here: there is no
 * authentication manager, so no user data is ever given.
 */
package com.bn.authentication;

import android.content.Context;

public class AuthenticationManager {
    /** Null: no account service. */
    public static IAuthenticationRequestHandler getAuthenticationManager(Context context) {
        return null;
    }
}

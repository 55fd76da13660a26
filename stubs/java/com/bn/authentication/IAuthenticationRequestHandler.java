/*
 * Stand-in for the platform's account service handle.
 */
package com.bn.authentication;

public interface IAuthenticationRequestHandler {
    IUserData getUserData();
}

/*
 * Stand-in for the signed-in account's data, as the platform's account service gives it.
 */
package com.bn.authentication;

public interface IUserData {
    boolean isOK();

    String getFirstName();
}

/*
 * Stand-in for the platform's shared constants interface; the app uses none of its members.
 */
package com.bn.nook.app;

public interface EncoreConstants {
}

/*
 * Stand-in for the platform's shop cloud client (com.bn.cloud): the cloud service cannot be
 * reached.
 */
package com.bn.cloud;

public class ServiceUnavailableException extends Exception {
    public ServiceUnavailableException(String message) {
        super(message);
    }
}

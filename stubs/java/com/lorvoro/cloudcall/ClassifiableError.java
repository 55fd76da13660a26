/*
 * Stand-in for the cloud call library (com.lorvoro.cloudcall): an error that tells what kind of
 * problem it is.
 */
package com.lorvoro.cloudcall;

public interface ClassifiableError {
    enum Classification {
        /** The cloud was not reached or did not answer; trying again later may work. */
        POSSIBLY_RECOVERABLE_TRANSPORT_PROBLEM,
        /** The cloud answered with an error, or with a reply that could not be used. */
        SERVER_ERROR
    }

    Classification classify();
}

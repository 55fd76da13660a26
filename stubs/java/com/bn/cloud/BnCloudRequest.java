/*
 * Stand-in for the platform's shop cloud client (com.bn.cloud): one request to the shop cloud,
 * a command with its version and the encoded request message.
 */
package com.bn.cloud;

public class BnCloudRequest {
    public enum Protocol {
        GPB
    }

    public enum Priority {
        DEFAULT,
        HIGH
    }

    private final String mCommand;
    private final String mVersion;
    private final byte[] mPayload;

    /**
     * The in-process cloud has no transport, so the protocol (always GPB), the timeout and the
     * priority do not change how a request is answered.
     */
    public BnCloudRequest(Protocol protocol, String command, String version, byte[] payload,
            long timeoutSeconds, Priority priority) {
        mCommand = command;
        mVersion = version;
        mPayload = payload;
    }

    public String getCommand() {
        return mCommand;
    }

    public String getVersion() {
        return mVersion;
    }

    public byte[] getPayload() {
        return mPayload;
    }
}

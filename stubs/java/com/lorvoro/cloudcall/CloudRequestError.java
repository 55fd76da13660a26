/*
 * Stand-in for the cloud call library (com.lorvoro.cloudcall): why a cloud request failed.
 */
package com.lorvoro.cloudcall;

public class CloudRequestError implements ClassifiableError {
    private final CloudRequestExecutor.Resolution mResolution;
    private final String mCloudErrorCode;

    /**
     * @param resolution never SUCCESS
     * @param cloudErrorCode the code of the cloud's error reply, or null when there was none
     */
    CloudRequestError(CloudRequestExecutor.Resolution resolution, String cloudErrorCode) {
        mResolution = resolution;
        mCloudErrorCode = cloudErrorCode;
    }

    public CloudRequestExecutor.Resolution getResolution() {
        return mResolution;
    }

    public String getCloudErrorCodeOrNull() {
        return mCloudErrorCode;
    }

    @Override
    public Classification classify() {
        switch (mResolution) {
            case FAIL_CLOUD_ERROR:
            case FAIL_PARSE:
                return Classification.SERVER_ERROR;
            default:
                return Classification.POSSIBLY_RECOVERABLE_TRANSPORT_PROBLEM;
        }
    }
}

/*
 * Stand-in for the platform's purchase/download/install state of an EAN, as the platform's
 * PurchaseDownloadInstallManager reports it.
 */
package com.bn.nook.model;

public enum PdiState {
    PURCHASE_REQUESTED,
    PURCHASE_SUCCEEDED,
    PURCHASE_FAILED,
    DOWNLOAD_REQUESTED,
    DOWNLOADING,
    DOWNLOAD_SUCCEEDED,
    DOWNLOAD_FAILED,
    APP_INSTALLING,
    APP_INSTALL_SUCCEEDED,
    APP_INSTALL_FAILED
}

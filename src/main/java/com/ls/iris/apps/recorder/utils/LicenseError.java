package com.ls.iris.apps.recorder.utils;

/**
 * Why a promo code could not be activated.
 */
public enum LicenseError {
    NETWORK_ERROR,
    INVALID_CODE
}

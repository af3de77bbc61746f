package com.allerio.sdk.properties;

/**
 * Deployment environments resolved by EnvUtils; UNKNOWN means unrecognised or blank.
 */
public enum Env {
    LOCAL,
    DEV,
    FWS,
    FAT,
    UAT,
    LPT,
    PRO,
    TOOLS,
    UNKNOWN;
}

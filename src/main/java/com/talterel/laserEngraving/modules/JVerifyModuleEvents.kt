/*
 * Names of the device events that sendEvent emits for login authorization outcomes.
 */
package com.talterel.laserEngraving.modules

enum class JVerifyModuleEvents {
    AUTH_SUCCESS,
    PRE_LOGIN_EXPIRED,

    UNKNOWN_ERROR,
}

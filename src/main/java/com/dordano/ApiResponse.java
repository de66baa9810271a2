/*
 * Result of callSynchronous: success holds the fragment, otherwise errorCode names the failure.
 * error is never null, defaulting to an empty MagicJsonObject.
 */
package com.dordano;

class ApiResponse {
    MagicJsonObject success;
    String errorCode;
    MagicJsonObject error;
    String url;
    ApiResponse(String url, MagicJsonObject success, String errorCode, MagicJsonObject error) {
        this.url = url;
        this.success = success;
        this.errorCode = errorCode;
        if (error == null) {
            this.error = new MagicJsonObject();
        } else {
            this.error = error;
        }
    }
}

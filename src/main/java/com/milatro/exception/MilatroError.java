/*
 * Carries an error code and message to the onError callbacks. Both fields are public, so anyone
 * holding the error can change them.
 */
package com.milatro.exception;

public class MilatroError {

    public int code;
    public String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

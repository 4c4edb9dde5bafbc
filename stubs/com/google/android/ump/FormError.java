package com.google.android.ump;

/**
 * Stand-in for the consent SDK's FormError.
 */
public final class FormError {
    private final String message;

    public FormError(int errorCode, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

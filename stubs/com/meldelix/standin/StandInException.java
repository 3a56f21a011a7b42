package com.meldelix.standin;

/**
 * Part of the stand-in for the Meldelix API server (the maker's servers can't be had): a refused
 * request, sent by ApiStandInServer as {"error": {"code", "message"}} with its HTTP status.
 */
public class StandInException extends Exception {

    private final int mHttpStatus;
    private final String mCode;

    public StandInException(int httpStatus, String code, String message) {
        super(message);
        mHttpStatus = httpStatus;
        mCode = code;
    }

    public int getHttpStatus() {
        return mHttpStatus;
    }

    public String getCode() {
        return mCode;
    }
}

package com.veldanex.bunny;

import com.veldanex.protocol.Common;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

/**
 * The Bunny Fault Exception.
 *
 * This exception is thrown whenever a fault is encountered. In addition the
 * thrown object can be marshaled to a Bunny Proto and across the wire.
 */
public class BunnyException extends Exception {

    /**
     * The Error Message.
     */
    private String message;

    /**
     * The Error Code.
     */
    private int code;

    /**
     * The Inner Exception.
     */
    private Throwable innerException;

    /**
     * Create an instance of the exception.
     *
     * @param code The Error Code.
     * @param message The Error Message.
     * @param args Arguments to be formatted into the message.
     */
    public BunnyException(int code, String message, Object... args) {
        // Format only when arguments are given, so a message with a literal '%' and no arguments
        // is kept as it is; with arguments, the specifiers must match or String.format throws.
        if (args.length > 0) {
            this.message = String.format(message, args);
        } else {
            this.message = message;
        }

        // The Throwable message and cause are never set here; callers read getErrorMsg and
        // getInnerException instead.
        this.code = code;
    }

    /**
     * Create an instance of the exception.
     *
     * @param innerException The inner exception.
     * @param code The Error Code.
     * @param message The Error Message.
     * @param args Arguments to be formatted into the message.
     */
    public BunnyException(Throwable innerException, int code, String message, Object... args) {
        // Formatting is done by the other constructor; the inner exception is attached afterwards.
        this(code, message, args);
        this.innerException = innerException;
    }

    /**
     * Create an instance of the exception.
     * @param fault The fault to cast from.
     */
    public BunnyException(Common.Fault fault) {
        // A fault read off the wire has no inner exception, so reject passes a null cause.
        code = fault.getCode();
        message = fault.getMessage();
    }

    /**
     * Get the error code.
     * @return Returns the error code.
     */
    public int getErrorCode() {
        return code;
    }

    /**
     * Get the error message.
     * @return Returns the error message.
     */
    public String getErrorMsg() {
        return message;
    }

    /**
     * Get the inner exception.
     * @return Returns the inner exception.
     */
    public Throwable getInnerException() {
        return innerException;
    }

    /**
     * Convert the exception to a React Map.
     * @return Returns a map with the code and description.
     */
    public WritableMap toJSON() {
        WritableMap result = new WritableNativeMap();
        result.putInt("code", code);
        result.putString("description", message);

        return result;
    }

    /**
     * Get an instance of the exception as a proto.
     * @return Returns the proto format.
     */
    public Common.Fault toProto() {
        Common.Fault.Builder result = Common.Fault.newBuilder();
        result.setCode(code);
        // The proto builder rejects a null string, so the message must be non-null by this point.
        result.setMessage(message);
        return result.build();
    }

    /**
     * Reject a promise using this exception.
     * @param promise The promise to reject.
     */
    public void reject(Promise promise) {
        // The code goes over as a decimal string; for example, 404 becomes "404".
        promise.reject(Integer.toString(code), message, innerException);
    }
}

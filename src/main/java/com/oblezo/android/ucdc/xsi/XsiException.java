package com.oblezo.android.ucdc.xsi;

import com.oblezo.android.infra.json.JsonManagerException;
import com.oblezo.android.ucdc.xsi.data.ErrorInfo;

/**
 * This type of exception (or subclass) is thrown from any xsi management method
 */
public class XsiException extends JsonManagerException {
    /**
     * This object is only set if the server can return detailed error information for a bad http status
     */
    private final ErrorInfo errorInfo;

    public XsiException(final String msg, final int httpStatusCode) {
        super(msg, httpStatusCode);
        this.errorInfo = null;
    }

    public XsiException(final String msg) {
        // The cast picks the ErrorInfo overload, since a bare null would match both the Throwable
        // and ErrorInfo constructors.
        this(msg, (ErrorInfo) null);
    }

    public XsiException(final String msg, final Throwable cause) {
        super(msg, cause);
        this.errorInfo = null;
    }

    public XsiException(final String msg, final ErrorInfo errorInfo) {
        super(msg);
        this.errorInfo = errorInfo;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    @Override
    public String getMessage() {
        // When errorInfo is set, its summary replaces the message. Only the (msg, ErrorInfo)
        // constructor sets it; the others fall back to the plain message.
        return errorInfo != null ? errorInfo.getSummary() : super.getMessage();
    }
}

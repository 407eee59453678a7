/*
 * Unchecked exception for the cache proxy, so callers need not declare it; it can carry a message,
 * a cause, or both.
 */
package com.sf.framework.cacheproxy;

/**
 * 缓存代理异常
 */
public class CPException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CPException(String message) {
        super(message);
    }

    public CPException(Throwable cause) {
        super(cause);
    }

    public CPException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Cache proxy exception that carries only a message; handlers that catch CPException also catch
 * it.
 */
package com.sf.framework.cacheproxy.exception;

import com.sf.framework.cacheproxy.CPException;

/**
 * key不存在异常
 */
public class KeyNotExistException extends CPException {

    private static final long serialVersionUID = 1L;

    public KeyNotExistException(String message) {
        super(message);
    }
}

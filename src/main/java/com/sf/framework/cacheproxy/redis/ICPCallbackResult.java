/*
 * A package-private generic callback whose call returns a T and may throw any Exception.
 */
package com.sf.framework.cacheproxy.redis;

interface ICPCallbackResult<T> {

    T call() throws Exception;
}

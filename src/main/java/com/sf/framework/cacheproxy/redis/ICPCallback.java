/*
 * A package-private callback whose call runs an action with no result and may throw any Exception.
 */
package com.sf.framework.cacheproxy.redis;

interface ICPCallback {

    void call() throws Exception;
}

/* Stand-in for xUtils 2 (not served anywhere): the result of a finished transfer. */
package com.lidroid.xutils.http;

/**
 * Only the result; xUtils 2 adds status, headers, locale.
 */
public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}

/* Stand-in for xUtils 2 (not served anywhere): a failed HTTP transfer. */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * One shared OkHttp logging interceptor, created with its default settings.
 */
package es.zaltaren.sdk.internal;

import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogging {
    public static HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
}

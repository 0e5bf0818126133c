/*
 * Stand-in for libv2ray.CoreCallbackHandler of the Xray core library (gomobile binding, served by
 * no registry): the callbacks the core makes into the app.
 */
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}

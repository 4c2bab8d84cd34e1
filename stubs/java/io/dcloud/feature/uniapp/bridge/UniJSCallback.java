// Stand-in for the uni-app SDK's JS callback (private SDK, not served); the host hands it in.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}

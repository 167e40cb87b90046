/*
 * Delivers data to the page until the first invoke. After that, both methods drop whatever they
 * are given, and invokeAndKeepAlive alone never releases the callback.
 */
package vip.hongshan.plugins.printer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.function.Consumer;

/** A JS callback as the uni-app host gives one: a plain invoke releases it, and it takes nothing more. */
class HostCallback implements UniJSCallback {
    private final Consumer<Object> page;
    private boolean released;

    HostCallback(Consumer<Object> page) {
        this.page = page;
    }

    @Override
    public void invoke(Object data) {
        invokeAndKeepAlive(data);
        // The flag is set after delivery, so the releasing call itself still reaches the page.
        released = true;
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        if (!released) {
            page.accept(data);
        }
    }
}

// Stand-in for the uni-app SDK's native component base (private SDK, not served).
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class UniComponent<T extends View> {
    private final UniSDKInstance instance;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, int type, AbsComponentData basicComponentData) {
        this.instance = instance;
    }

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this(instance, parent, 0, basicComponentData);
    }

    protected abstract T initComponentHostView(Context context);

    /** The host's call that makes the component's view. */
    public void createView() {
        hostView = initComponentHostView(instance.getContext());
    }

    public T getHostView() {
        return hostView;
    }
}

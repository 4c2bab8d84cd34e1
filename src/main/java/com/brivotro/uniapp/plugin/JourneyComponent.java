/*
 * Native uni-app component whose host view is a JourneyView. The framework builds it through one
 * of the two constructors, which only hand their arguments to UniComponent. It then calls
 * initComponentHostView with a Context to get the view it displays.
 */
package com.brivotro.uniapp.plugin;

import android.content.Context;

import com.brivotro.uniapp.plugin.tab.JourneyView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class JourneyComponent extends UniComponent<JourneyView> {


    String TAG = JourneyComponent.class.getSimpleName();

    public static int REQUEST_CODE = 1000;

    public JourneyComponent(UniSDKInstance instance, AbsVContainer parent, int type, AbsComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public JourneyComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * Returns a fresh JourneyView on each call and keeps no reference to it here.
     */
    @Override
    protected JourneyView initComponentHostView(Context context) {

        return new JourneyView(context);
    }


}

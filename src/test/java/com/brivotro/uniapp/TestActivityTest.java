/*
 * Checks that setting up TestActivity gives it a non-null info field and leaves the vehicle
 * environment at 0.
 */
package com.brivotro.uniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSONObject;
import com.brivotro.uniapp.plugin.vehicle.VehicleController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    @Test
    public void showsItsLayoutAndSetsEnvironmentZero() {
        JSONObject other = new JSONObject();
        // The key is spelled the way VehicleController.init reads it. Setting 2 first means the 0
        // asserted later comes from starting the activity, not from the default value.
        other.put("enviroment", 2);
        VehicleController.init(other);

        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        assertNotNull(activity.info);
        assertEquals(0, VehicleController.getEnvironment());
    }
}

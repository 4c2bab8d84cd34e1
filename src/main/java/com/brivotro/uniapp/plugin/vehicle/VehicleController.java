package com.brivotro.uniapp.plugin.vehicle;

import com.alibaba.fastjson.JSONObject;

/**
 * Keeps the environment the vehicle calls run against.
 */
public class VehicleController {
    private static int environment;

    /**
     * Reads "enviroment" (spelled so by the callers) as an int; missing gives 0.
     */
    public static void init(JSONObject param) {
        environment = param.getIntValue("enviroment");
    }

    public static int getEnvironment() {
        return environment;
    }
}

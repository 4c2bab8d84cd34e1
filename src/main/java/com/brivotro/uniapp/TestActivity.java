/*
 * Minimal test screen: it shows the test layout, keeps the tvInfo text view in info, and
 * initialises VehicleController with a JSON parameter whose "enviroment" key is 0.
 */
package com.brivotro.uniapp;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.brivotro.uniapp.plugin.vehicle.VehicleController;

public class TestActivity extends AppCompatActivity {

    private final String vin = "L6T79F2N2LT000022";
    private String levcCode = "";
    private boolean isControlCar = false;

    TextView info;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_test);


        // Looked up after setContentView, because the view only exists once the layout has been
        // inflated.
        info = findViewById(R.id.tvInfo);


        JSONObject param = new JSONObject();
        param.put("enviroment", 0);
        VehicleController.init(param);
    }
}

/*
 * Edits the server address, the user name and a time value "j" kept as "HH:MM" in the "datosint"
 * preferences, and saves them only when OK is tapped. On start "j" is split into hh2 and mm2, so
 * it must already hold at least five characters in that form. One button adds an hour, another
 * adds five minutes, and tapping the field itself takes away one minute. Each of these wraps
 * around the 24-hour clock and rewrites edtjor.
 */
package com.calteno.fichajes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AjustesApp extends AppCompatActivity {

    EditText edtip, edtuser;
    TextView edtjor, txtajustes;
    Button btnhh2, btnmm2, btnok;
    /**
     * The working copy of "j", which the handlers change and edtjor displays.
     */
    Integer hh2, mm2;
    String horsp, minsp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes_app);

        txtajustes = findViewById(R.id.txt_ajustes);
        edtip = findViewById(R.id.edt_ip);
        edtuser = findViewById(R.id.edt_user);
        btnok = findViewById(R.id.btn_ok);
        edtjor = findViewById(R.id.edt_jor);
        btnhh2 = findViewById(R.id.btn_hh2);
        btnmm2 = findViewById(R.id.btn_mm2);

        txtajustes.setText(R.string.txt_str_userip);

        SharedPreferences preferences = getSharedPreferences("datosint", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        edtip.setText(preferences.getString("ip", ""));
        edtuser.setText(preferences.getString("u", ""));
        edtjor.setText(preferences.getString("j", ""));

        hh2 = Integer.parseInt(preferences.getString("j", "").substring(0, 2));
        mm2 = Integer.parseInt(preferences.getString("j", "").substring(3, 5));

        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                SharedPreferences preferences = getSharedPreferences("datosint", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("ip", edtip.getText().toString());
                editor.putString("u", edtuser.getText().toString());
                // The text of edtjor is what gets stored, so every handler rewrites it after
                // changing hh2/mm2.
                editor.putString("j", edtjor.getText().toString());
                editor.apply();

                finish();

            }
        });

        btnhh2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hh2++;
                // Hour 23 plus one wraps to 0, and the minutes are left alone.
                if (hh2 >= 24) {
                    hh2 = 0;
                }
                // A leading zero keeps each part two digits wide, so 9 and 5 show as "09:05".
                if (hh2 < 10) {
                    horsp = "0";
                } else {
                    horsp = "";
                }
                if (mm2 < 10) {
                    minsp = "0";
                } else {
                    minsp = "";
                }
                edtjor.setText(horsp + hh2 + ":" + minsp + mm2);
            }
        });

        edtjor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mm2--;
                // Going below zero minutes borrows an hour, and an hour below zero wraps to 23, so
                // 00:00 becomes 23:59.
                if (mm2 == -1) {
                    mm2 = 59;
                    hh2--;
                }
                if (hh2 < 0) {
                    hh2 = 23;
                }

                if (hh2 >= 24) {
                    hh2 = 0;
                }
                if (hh2 < 10) {
                    horsp = "0";
                } else {
                    horsp = "";
                }
                if (mm2 < 10) {
                    minsp = "0";
                } else {
                    minsp = "";
                }
                edtjor.setText(horsp + hh2 + ":" + minsp + mm2);
            }
        });

        btnmm2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mm2 += 5;
                // Minutes past 59 carry into the hour, so 07:58 becomes 08:03 and 23:58 becomes
                // 00:03.
                if (mm2 >= 60) {
                    mm2 = mm2 - 60;
                    hh2++;
                }
                if (hh2 >= 24) {
                    hh2 = 0;
                }
                if (hh2 < 10) {
                    horsp = "0";
                } else {
                    horsp = "";
                }
                if (mm2 < 10) {
                    minsp = "0";
                } else {
                    minsp = "";
                }
                edtjor.setText(horsp + hh2 + ":" + minsp + mm2);
            }
        });
    }
}

/*
 * Lets the user enter the time of a forgotten clock record and derives its date from the last
 * stored record. onCreate reads the last record's date "f" and time "h" (HHmm) from the "datosint"
 * preferences and proposes that time plus five minutes. Three click handlers move the proposal by
 * +1 hour, +5 minutes or −1 minute, and each one calls comparar to recolour it. confirmando turns
 * the proposal into a date and time and stores them in "fo", "ho" and "eo" (and "mo" when the day
 * rolls over), then returns RESULT_OK.
 */
package com.calteno.fichajes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OlvidoInOut extends AppCompatActivity {

    /**
     * txtulthor and txthorolv hold four-digit HHmm strings, and both confirmando and comparar read
     * their text back to compare the two times.
     */
    TextView txtolv,txtultent,txtultfec,txtulthor,txtentolv,txthorolv;
    public String dato,horolv, ulthor, horsp, minsp, messp, diasp;
    /**
     * addfecha is the day offset for the new record; onCreate sets it to 0 and confirmando only
     * ever raises it to 1.
     */
    public Integer hh2, mm2, dia, mes, ano, addfecha;
    Button btnok,btncancel,btnmm,btnhh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_olvido_in_out);

        txtolv = findViewById(R.id.txt_olvido);
        txtultent = findViewById(R.id.txt_ultent);
        txtultfec = findViewById(R.id.txt_ultfec);
        txtulthor = findViewById(R.id.txt_ulthor);
        txtentolv = findViewById(R.id.txt_entolv);
        txthorolv = findViewById(R.id.txt_horolv);

        btnok = findViewById(R.id.btn_regolv);
        btncancel = findViewById(R.id.btn_canolv);
        btnmm = findViewById(R.id.btn_mmolv);
        btnhh = findViewById(R.id.btn_hholv);

        Intent intent = getIntent();
        // The "OLV" extra must be present, or equals throws; the value "I" switches the labels and
        // later decides what is stored in "eo".
        dato = intent.getStringExtra("OLV");
        addfecha = 0;
        if(dato.equals("I"))
        {
            txtolv.setText(R.string.txt_str_olvido2);
            txtultent.setText(R.string.txt_str_ultent);
            txtentolv.setText(R.string.txt_str_entolv2);
        }
        // The output keys are blanked first, so a cancelled run leaves empty "fo", "ho", "eo" and
        // "mo" set to "0" rather than a previous result.
        SharedPreferences preferences = this.getSharedPreferences("datosint", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("fo", "");
        editor.putString("ho", "");
        editor.putString("eo", "");
        editor.putString("mo", "0");
        editor.apply();

        // "h" must hold at least four digits; for example "2358" gives hh2 23 and mm2 63, which
        // the next two lines carry to 00:03.
        hh2 = Integer.parseInt(preferences.getString("h","").substring(0,2));
        mm2 = Integer.parseInt(preferences.getString("h","").substring(2,4))+5;
        if (mm2 >= 60) {mm2 = mm2 - 60; hh2++;}
        if (hh2 == 24) {hh2 = 0;}

        txtultfec.setText(preferences.getString("f",""));
        txtulthor.setText(preferences.getString("h",""));

        // Zero padding keeps the text at exactly four digits, so comparing the strings orders them
        // the same way as comparing the times.
        if(hh2 < 10)
        {horsp="0";}
        else
        {horsp="";}
        if(mm2 < 10)
        {minsp="0";}
        else
        {minsp="";}
        txthorolv.setText(horsp+hh2+minsp+mm2);


        btnhh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds one hour and wraps 23 to 0, leaving the minutes unchanged.
                hh2++;
                if (hh2 == 24) {hh2 = 0;}
                if (hh2 < 10)
                {horsp="0";}
                else
                {horsp="";}
                if (mm2 < 10)
                {minsp="0";}
                else
                {minsp="";}
                txthorolv.setText(horsp+hh2+minsp+mm2);
                comparar();
            }
        });

        txthorolv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subtracts one minute and borrows from the hour, so 00:00 becomes 23:59.
                mm2--;
                if (mm2 == -1) {mm2 = 59; hh2--;}
                if (hh2 == -1) {hh2 = 23;}
                if (hh2 < 10)
                {horsp="0";}
                else
                {horsp="";}
                if (mm2 < 10)
                {minsp="0";}
                else
                {minsp="";}
                txthorolv.setText(horsp+hh2+minsp+mm2);
                comparar();
            }
        });

        btnmm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds five minutes and carries into the hour, so 23:57 becomes 00:02.
                mm2+=5;
                if (mm2 >= 60) {mm2 = mm2 - 60; hh2++;}
                if (hh2 == 24) {hh2 = 0;}
                if (hh2 < 10)
                {horsp="0";}
                else
                {horsp="";}
                if (mm2 < 10)
                {minsp="0";}
                else
                {minsp="";}
                txthorolv.setText(horsp+hh2+minsp+mm2);
                comparar();
            }
        });

    }



    public void confirmando(View view) {
        SharedPreferences preferences = this.getSharedPreferences("datosint", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Both strings are four padded digits, so compareTo >= 1 means the last record's time is
        // later than the chosen time.
        ulthor = txtulthor.getText().toString();
        horolv = txthorolv.getText().toString();

        // A time earlier than the last record belongs to the following day
        if(ulthor.compareTo(horolv) >=1)
        {addfecha++;
        String  finicio = txtultfec.getText().toString();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(sdf.parse(finicio));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Adding zero days keeps the last record's date, so "mo" gets that date rebuilt as
        // yyyyMMdd.
        c.add(Calendar.DATE, 0);
        dia = c.get(Calendar.DATE);
        mes = c.get(Calendar.MONTH);
        ano = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so it is raised by one before formatting.
        mes++;
        if (mes < 10)
        {messp="0";}
        else
        {messp="";}
        if (dia < 10)
        {diasp="0";}
        else
        {diasp="";}
        editor.putString("mo", ano+messp+mes+diasp+dia);}

        String  finicio = txtultfec.getText().toString();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(sdf.parse(finicio));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Calendar carries across month and year ends, so with addfecha 1 the last day of a month
        // becomes the first day of the next.
        c.add(Calendar.DATE, addfecha);
        dia = c.get(Calendar.DATE);
        mes = c.get(Calendar.MONTH);
        ano = c.get(Calendar.YEAR);
        mes++;
        if (mes < 10)
        {messp="0";}
        else
        {messp="";}
        if (dia < 10)
        {diasp="0";}
        else
        {diasp="";}
        // The leading "" makes the + operators join strings instead of adding integers.
        String fechaolv = ""+ano+messp+mes+diasp+dia;
        c.add(Calendar.DATE, 0);
        dia = c.get(Calendar.DATE);
        mes = c.get(Calendar.MONTH);
        ano = c.get(Calendar.YEAR);

        // "eo" gets the other letter from the "OLV" extra: "I" stores "O", and any other value
        // stores "I".
        if(dato.equals("I")) {
            editor.putString("eo", "O");
        }
        else
        {
            editor.putString("eo", "I");
        }
        editor.putString("fo", fechaolv);
        editor.putString("ho", txthorolv.getText().toString());
        editor.apply();

        // No data goes in the returned intent; the caller gets the result from the preferences
        // written above.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * Closing without setResult returns RESULT_CANCELED, and the keys keep the blank values from
     * onCreate.
     */
    public void cancelando(View view) {
        finish();
    }
    /**
     * A chosen time before the last one (which confirmando moves to the next day) turns cyan, and
     * a later one turns yellow; equal times also turn yellow after the toast.
     */
    private void comparar(){
        ulthor = txtulthor.getText().toString();
        horolv = txthorolv.getText().toString();
        int comp = ulthor.compareTo(horolv);
        if(comp==0)
        {Toast.makeText(getApplicationContext(), "No puede ser la misma hora", Toast.LENGTH_LONG).show();
        }
        if(comp >= 1)
        {txthorolv.setBackgroundColor(Color.CYAN);}
        else
        {txthorolv.setBackgroundColor(Color.YELLOW);
        }
    }

}

/*
 * Lets the user enter a count of working days for each month of a chosen year and keeps them in
 * the private "datosint" preferences. The spinner lists the years from 2019 to the current one.
 * Picking a year loads that year's twelve monthly values and its stored total into the fields.
 * guardar writes the fields back with their sum and closes the screen. Both paths build keys from
 * the last two digits of the selected year plus a month number or "TT", so they must agree on that
 * scheme.
 */
package com.calteno.fichajes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DiasLaborables extends AppCompatActivity {

    EditText edtene, edtfeb, edtmar, edtabr, edtmay, edtjun, edtjul, edtago, edtsep, edtoct, edtnov, edtdic;
    Spinner spi1;
    Button btnok;
    /**
     * seleccion holds the year text chosen in the spinner and is set only by the selection
     * listener; guardar reads it, so a year must have been selected before saving.
     */
    String anoS, seleccion, clave, sumatorio;
    TextView txttotdias;
    /**
     * valspi counts the years added to the spinner, which gives the index of the last one.
     */
    Integer valspi, ano, sumando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dias_laborables);


        edtene = findViewById(R.id.edt_ene);
        edtfeb = findViewById(R.id.edt_feb);
        edtmar = findViewById(R.id.edt_mar);
        edtabr = findViewById(R.id.edt_abr);
        edtmay = findViewById(R.id.edt_may);
        edtjun = findViewById(R.id.edt_jun);
        edtjul = findViewById(R.id.edt_jul);
        edtago = findViewById(R.id.edt_ago);
        edtsep = findViewById(R.id.edt_sep);
        edtoct = findViewById(R.id.edt_oct);
        edtnov = findViewById(R.id.edt_nov);
        edtdic = findViewById(R.id.edt_dic);

        spi1 = findViewById(R.id.spi_spi1);

        btnok = findViewById(R.id.btn_ok3);

        txttotdias = findViewById(R.id.txt_totdias);


        List<String> lista = new ArrayList<>();

        ano = Calendar.getInstance().get(Calendar.YEAR);

        // Raising ano by one lets the loop's exclusive bound still include the current year.
        ano = ano + 1;

        valspi = 0;

        // With a current year of 2025 the loop adds "2019" through "2025", seven entries, and
        // valspi ends at 7.
        for (int i = 2019; i < ano; i++)
            {
                anoS = Integer.toString(i);
                lista.add(anoS);
                valspi = valspi + 1;
            }


        ArrayAdapter adapter = new ArrayAdapter(this,R.layout.list_item_jjc,lista);

        adapter.setDropDownViewResource(R.layout.list_item_jjc);

        spi1.setAdapter(adapter);

        // Index valspi - 1 is the last entry, so the current year is preselected; in the example
        // above that is index 6.
        spi1.setSelection(valspi -1);

        spi1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                seleccion = spi1.getSelectedItem().toString();

                SharedPreferences prefInt = getSharedPreferences("datosint", Context.MODE_PRIVATE);

                // Characters 2 and 3 of a four-digit year form the key prefix: "2024" gives "24",
                // so January is stored under "2401" and the total under "24TT".
                clave = seleccion.substring(2,4);

                // A missing key falls back to an empty string, leaving the field blank for a year
                // never saved.
                edtene.setText(prefInt.getString(clave + "01",""));
                edtfeb.setText(prefInt.getString(clave + "02",""));
                edtmar.setText(prefInt.getString(clave + "03",""));
                edtabr.setText(prefInt.getString(clave + "04",""));
                edtmay.setText(prefInt.getString(clave + "05",""));
                edtjun.setText(prefInt.getString(clave + "06",""));
                edtjul.setText(prefInt.getString(clave + "07",""));
                edtago.setText(prefInt.getString(clave + "08",""));
                edtsep.setText(prefInt.getString(clave + "09",""));
                edtoct.setText(prefInt.getString(clave + "10",""));
                edtnov.setText(prefInt.getString(clave + "11",""));
                edtdic.setText(prefInt.getString(clave + "12",""));

                txttotdias.setText(prefInt.getString(clave + "TT",""));


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    public void guardar(View v) {


        SharedPreferences prefInt = getSharedPreferences("datosint", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditInt = prefInt.edit();

        clave = seleccion.substring(2,4);

        // Blank fields are rewritten as "0" so that parseInt below gets a number and the stored
        // value is "0" rather than empty.
        if (edtene.getText().toString().isEmpty()){
            edtene.setText("0");
        }
        if (edtfeb.getText().toString().isEmpty()){
            edtfeb.setText("0");
        }
        if (edtmar.getText().toString().isEmpty()){
            edtmar.setText("0");
        }
        if (edtabr.getText().toString().isEmpty()){
            edtabr.setText("0");
        }
        if (edtmay.getText().toString().isEmpty()){
            edtmay.setText("0");
        }
        if (edtjun.getText().toString().isEmpty()){
            edtjun.setText("0");
        }
        if (edtjul.getText().toString().isEmpty()){
            edtjul.setText("0");
        }
        if (edtago.getText().toString().isEmpty()){
            edtago.setText("0");
        }
        if (edtsep.getText().toString().isEmpty()){
            edtsep.setText("0");
        }
        if (edtoct.getText().toString().isEmpty()){
            edtoct.setText("0");
        }
        if (edtnov.getText().toString().isEmpty()){
            edtnov.setText("0");
        }
        if (edtdic.getText().toString().isEmpty()){
            edtdic.setText("0");
        }

    // Every field must now hold a decimal integer, or parseInt throws NumberFormatException before
    // anything is stored.
    sumando = Integer.parseInt(edtene.getText().toString()) + Integer.parseInt(edtfeb.getText().toString()) + Integer.parseInt(edtmar.getText().toString())+
                Integer.parseInt(edtabr.getText().toString())+ Integer.parseInt(edtmay.getText().toString())+ Integer.parseInt(edtjun.getText().toString())+
                Integer.parseInt(edtjul.getText().toString())+ Integer.parseInt(edtago.getText().toString())+ Integer.parseInt(edtsep.getText().toString())+
                Integer.parseInt(edtoct.getText().toString())+ Integer.parseInt(edtnov.getText().toString())+ Integer.parseInt(edtdic.getText().toString());

    sumatorio=sumando+"";

    txttotdias.setText(sumatorio);

    // Month values are stored as the field text, not as parsed numbers, so they reload exactly as
    // they were saved.
    prefEditInt.putString(clave+"01",edtene.getText().toString());
    prefEditInt.putString(clave+"02",edtfeb.getText().toString());
    prefEditInt.putString(clave+"03",edtmar.getText().toString());
    prefEditInt.putString(clave+"04",edtabr.getText().toString());
    prefEditInt.putString(clave+"05",edtmay.getText().toString());
    prefEditInt.putString(clave+"06",edtjun.getText().toString());
    prefEditInt.putString(clave+"07",edtjul.getText().toString());
    prefEditInt.putString(clave+"08",edtago.getText().toString());
    prefEditInt.putString(clave+"09",edtsep.getText().toString());
    prefEditInt.putString(clave+"10",edtoct.getText().toString());
    prefEditInt.putString(clave+"11",edtnov.getText().toString());
    prefEditInt.putString(clave+"12",edtdic.getText().toString());
    prefEditInt.putString(clave+"TT",sumatorio);
    // apply writes in the background, so finish can close the screen without waiting for the
    // write.
    prefEditInt.apply();


    finish();


    }
}

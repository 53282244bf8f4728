/*
 * Asks the user to confirm an import, a send to the remote database or a deletion, chosen by the
 * "ACT" string extra, which must be present. Confirming returns RESULT_OK to the caller;
 * cancelling just closes, which leaves the default cancelled result. For an import, the checkbox
 * asks for the table to be emptied first, and that choice is passed on through the "chkb"
 * preference that CSV2QQLite reads.
 */
package com.calteno.fichajes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Confirmar extends AppCompatActivity {
    TextView txtaviso;
    Button btnconfirmar, btncancelar;
    CheckBox chkborrar;
    public String dato;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmar);

        txtaviso = findViewById(R.id.txt_aviso);
        btnconfirmar = findViewById(R.id.btn_confirmar);
        btncancelar = findViewById(R.id.btn_cancelar);
        chkborrar = findViewById(R.id.chk_borrar);

        dato = getIntent().getStringExtra("ACT");

        // The flag is reset every time this opens, so a tick left from an earlier run can't cause
        // a deletion.
        chkborrar.setChecked(false);
        SharedPreferences preferences = getSharedPreferences("datosint", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("chkb", "0");
        editor.apply();

        if (dato.equals("import")) {                 // importar ficheros
            txtaviso.setText(R.string.txt_str_import);
        }
        if (dato.equals("mariadb")) {                 // enviar a mariadb
            txtaviso.setText(R.string.txt_str_mariadb);
            // Only the import choice shows the checkbox; INVISIBLE hides it but keeps its space in
            // the layout.
            chkborrar.setVisibility(View.INVISIBLE);
        }
        if (dato.equals("borrar")) {                 // borrar
            txtaviso.setText(R.string.txt_str_borrar);
            chkborrar.setVisibility(View.INVISIBLE);
        }

        txtaviso.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * The flag is written only when the box is ticked, because onCreate has already stored "0".
     */
    public void importando(View v) {
        if (dato.equals("import")) {
            SharedPreferences preferences = getSharedPreferences("datosint", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            if (chkborrar.isChecked()) {
                editor.putString("chkb", "1");
                editor.apply();
            }
            setResult(RESULT_OK, new Intent());
            finish();
        }
        if (dato.equals("mariadb")) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
        if (dato.equals("borrar")) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Finishing without setResult leaves the result as cancelled.
     */
    public void cancelando(View v) {
        finish();
    }
}

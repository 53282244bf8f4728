/*
 * Provides maintenance tools for a local punch-clock table: the user can add past entries, exits,
 * vacation days and sick-leave days by hand, send pending rows to a web service, and open the
 * import, export, listing, settings and DiasLaborables screens. The flags onoff, onoffvac and
 * onoffbaj record which entry panel is open. The incidencia, vacaciones and bajas handlers set
 * those flags and the date and time buttons edit the shared fields fechaalter, horaalter, hh2, mm2
 * and addfecha; dardealta then reads the flags to choose what to insert. A manual record is
 * accepted only when it is strictly earlier than the last punch stored in the "datosint"
 * preferences, and one made while that stored state is an entry adds its duration to the day,
 * month and year totals kept there. Sending passes through a confirmation screen whose result
 * reaches onActivityResult; it then reads the fichajes table and issues one Volley GET per row,
 * counting outcomes in ok and ko until they add up to the row count.
 */
package com.calteno.fichajes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.calteno.fichajes.entidades.DBFichajes;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * The activity is itself the Volley success and error listener, so onResponse and onErrorResponse
 * share the batch counters ok and ko.
 */
public class Herramientas extends AppCompatActivity implements Response.Listener<JSONObject>, Response.ErrorListener {
    Button btninformes,btninciden,btnalta,btnhh,btnmm,btnmmenos,btndmas,btnimport,btnexport, btnbajas,btnvacac,btnajustes,btncal,btnmariadb;
    TextView edtfecha,edthora,edtentsal;
    CheckBox chkmdb,chkgeo,chkret;

    /**
     * dia2, mes2, ano2 and ds2 hold the date shown in the panel, with mes2 raised from Calendar's
     * zero-based month to 1–12 after each read. addfecha is the day offset from today that the
     * date buttons accumulate, so repeated taps keep moving from the last chosen day.
     */
    public Integer dia2,mes2,ano2,totreg,ds2,ok,ko,addfecha;
    /**
     * fechaalter and horaalter remember the last date and time text picked with the buttons, so
     * reopening a panel shows them again. coderr stays "0" unless registrarFichaje finds no valid
     * direction and sets "1".
     */
    public String sqlfichaje,incidenciaS,motivoS,diaW,messp, diasp,ioS,texttoast,entrasale,usuario2S, fechaalta,fechaalter,horaalta,horaalter,fichajeok,coderr,delete;
    public String ipS,okS,koS,horsp,minsp;

    /**
     * Rows read by consultarListaFichajes; its size is the target that ok plus ko must reach
     * before the send summary appears.
     */
    ArrayList<DBFichajes> listaFichajes;
    ConexionSQLiteHelper conn;
    JsonObjectRequest jsonObjectRequest;
    RequestQueue request;
    /**
     * onoff, onoffvac and onoffbaj are 1 while the manual punch, vacation or sick-leave panel is
     * open, and the handlers keep at most one of them at 1. hh2 and mm2 are the hour and minute
     * being edited. hhent and mment hold the last stored entry time for calculaTiempo.
     */
    public Integer dia,mes,ano,onoff,onoffvac,onoffbaj,hhent,mment,hh2,mm2;
    /**
     * Today's date parts as strings, which calcularFecha joins into fechaS as yyyyMMdd.
     */
    public String anoS,mesS,diaS,fechaS;


    /**
     * Binds the views and creates the Volley queue used for every send. Keeps the DEL extra for
     * the later listing screen, resets the edit state, hides the entry panel and wires the date
     * and time buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_herramientas);

        btninformes =  findViewById(R.id.btn_herramientas);
        btninciden =  findViewById(R.id.btn_incidencia);
        edtfecha = findViewById(R.id.edt_fecha);
        edthora = findViewById(R.id.edt_hora);
        edtentsal = findViewById(R.id.edt_io);
        btnalta = findViewById(R.id.btn_alta);
        btnmariadb = findViewById(R.id.btn_mariadb);
        btnhh = findViewById(R.id.btn_hh);
        btnmm = findViewById(R.id.btn_mm);
        chkmdb = findViewById(R.id.chk_mdb);
        chkgeo = findViewById(R.id.chk_geo);
        btnmmenos = findViewById(R.id.btn_mmenos);
        btndmas = findViewById(R.id.btn_dmas);
        btnimport = findViewById(R.id.btn_import);
        btnexport = findViewById(R.id.btn_export);
        btnvacac = findViewById(R.id.btn_vacac);
        btnbajas = findViewById(R.id.btn_enfermo);
        btnajustes = findViewById(R.id.btn_ajustes);
        btncal = findViewById(R.id.btn_cal);
        chkret = findViewById(R.id.chk_ret);


        // One queue per activity; obtenerLista adds every request to it.
        request = Volley.newRequestQueue(getApplicationContext());

        Intent intent = getIntent();
        // Passed on to ListadoFichajes when the listing opens, then reset to "0".
        delete = intent.getStringExtra("DEL");

        onoff=0;onoffvac=0;onoffbaj=0;
        // Needs the views bound above, since it changes the visibility of each one.
        ocultar();
        motivoS="";
        ok=0;ko=0;
        addfecha=0;
        fechaalter="";horaalter="";
        // Starts the time editor at 07:00, the same value incidencia shows by default.
        hh2=7;mm2=0;
        fichajeok="";

        SharedPreferences prefe=getSharedPreferences("datosint", Context.MODE_PRIVATE);
        // Host part of each send URL built in obtenerLista.
        ipS=prefe.getString("ip","");

        edtentsal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the direction label between the enter and leave strings. Any other text,
                // such as the vacation or leave label, is left unchanged.
                if(edtentsal.getText().toString().equals(getResources().getString(R.string.txt_str_entrar))) {
                    edtentsal.setText(getResources().getString(R.string.txt_str_salir));
                } else {if(edtentsal.getText().toString().equals(getResources().getString(R.string.txt_str_salir))) {
                    edtentsal.setText(getResources().getString(R.string.txt_str_entrar));
                }}
            }
        });

        edtfecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap moves one more day into the past. The day is rebuilt from today plus
                // the accumulated offset, so the label always matches addfecha.
                addfecha--;
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, addfecha);
                dia2 = calendar.get(Calendar.DATE);mes2 = calendar.get(Calendar.MONTH);ano2 = calendar.get(Calendar.YEAR);ds2=calendar.get(Calendar.DAY_OF_WEEK);
                // diasemana reads ds2, so ds2 must be set first. mes2 is raised to 1–12 only
                // afterwards, because Calendar months start at 0.
                diasemana();mes2+=1;
                if(mes2<10) {messp="0"; }else{ messp="";};
                if(dia2<10) {diasp="0"; }else{ diasp="";};
                // The label is a two-letter weekday, a dash and eight digits yyyyMMdd. dardealta
                // and the insert methods cut the digits out with substring(3,11), so the prefix
                // must stay exactly two letters and a dash.
                edtfecha.setText(diaW + "-" +  ano2 + messp + mes2 + diasp + dia2);
                fechaalter=edtfecha.getText().toString();
            }
        });

        btnhh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hour wraps from 23 to 0 without touching the minutes or the date.
                hh2++;
                if(hh2>=24) {hh2=0;}
                if(hh2<10) {horsp = "0";} else { horsp = "";}
                if(mm2<10) {minsp = "0";} else { minsp = "";}
                // Zero-padded HHmm, e.g. hh2=9 and mm2=5 give "0905"; dardealta and calculaTiempo
                // parse it by fixed positions.
                edthora.setText(horsp + hh2 + minsp + mm2);
                horaalter=edthora.getText().toString();
            }
        });

        edthora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on the time subtracts one minute, borrowing from the hour: at 00:00,
                // mm2 becomes -1 → 59 and hh2 becomes -1 → 23, shown as "2359".
                mm2--;
                if(mm2==-1) { mm2=59; hh2--;}
                if(hh2<0) {hh2=23;}
                if(hh2>=24) {hh2=0;}
                if(hh2<10) {horsp = "0";} else { horsp = "";}
                if(mm2<10) {minsp = "0";} else { minsp = "";}
                edthora.setText(horsp + hh2 + minsp + mm2);
                horaalter=edthora.getText().toString();
            }
        });

        btnmm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds five minutes with carry: 23:58 gives mm2=63 → 3 and hh2=24 → 0, shown as
                // "0003". The date is not advanced.
                mm2+=5;
                if(mm2>=60) {mm2-=60; hh2++;}
                if(hh2>=24) {hh2=0;}

                if(hh2<10) {horsp = "0";} else { horsp = "";}
                if(mm2<10) {minsp = "0";} else { minsp = "";}
                edthora.setText(horsp + hh2  + minsp + mm2);
                horaalter=edthora.getText().toString();
            }
        });

        btnmmenos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps 30 days further back in one tap, on the same accumulated offset.
                addfecha-=30;
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, addfecha);

                dia2 = calendar.get(Calendar.DATE);mes2 = calendar.get(Calendar.MONTH);ano2 = calendar.get(Calendar.YEAR);ds2=calendar.get(Calendar.DAY_OF_WEEK);
                diasemana();mes2+=1;
                if(mes2<10) {messp="0"; }else{ messp="";};
                if(dia2<10) {diasp="0"; }else{ diasp="";};
                edtfecha.setText(diaW + "-" +  ano2 + messp + mes2 + diasp + dia2);
                fechaalter=edtfecha.getText().toString();
            }
        });

        btndmas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one day forward; nothing here stops the offset from passing today.
                addfecha++;
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, addfecha);

                dia2 = calendar.get(Calendar.DATE);mes2 = calendar.get(Calendar.MONTH);ano2 = calendar.get(Calendar.YEAR);ds2=calendar.get(Calendar.DAY_OF_WEEK);
                diasemana();mes2+=1;
                if(mes2<10) {messp="0"; }else{ messp="";};
                if(dia2<10) {diasp="0"; }else{ diasp="";};
                edtfecha.setText(diaW + "-" +  ano2 + messp + mes2 + diasp + dia2);
                fechaalter=edtfecha.getText().toString();
            }
        });



    }





    /**
     * Asks for confirmation with the "borrar" action under request code 3. The listing opens only
     * from onActivityResult, after RESULT_OK.
     */
    public void listadoFichajes(View view) {
        Intent intent = new Intent(this, Confirmar.class);
        intent.putExtra("ACT", "borrar");
        startActivityForResult(intent,3);

    }

    /**
     * Fills dia, mes, ano and fechaS with today's date. Month and day are padded so fechaS is
     * always eight digits, e.g. month 3 and day 5 become "03" and "05".
     */
    private void calcularFecha() {
        Calendar calendar = Calendar.getInstance();
        dia =calendar.get(Calendar.DATE);
        mes = calendar.get(Calendar.MONTH);
        ano = calendar.get(Calendar.YEAR);
        mes +=1;
        anoS=String.valueOf(ano);
        mesS=String.valueOf(mes);
        diaS=String.valueOf(dia);
        if(mes<10) { mesS="0" + mesS; }
        if(dia<10) { diaS="0" + diaS; }
        fechaS=anoS+mesS+diaS;
    }

    /**
     * Toggles the manual punch panel. The first press shows the date, time and direction controls
     * and hides settings, export and calendar; a second press hides them again. In both cases the
     * fields below are refilled.
     */
    public void incidencia(View view) {
        SharedPreferences prefe=getSharedPreferences("datosint", Context.MODE_PRIVATE);

        if (onoff==0) {
            edtfecha.setVisibility(View.VISIBLE); edthora.setVisibility(View.VISIBLE); edtentsal.setVisibility(View.VISIBLE);btnalta.setVisibility(View.VISIBLE);
            btnhh.setVisibility(View.VISIBLE);btnmm.setVisibility(View.VISIBLE);btnmmenos.setVisibility(View.VISIBLE);btndmas.setVisibility(View.VISIBLE);
            btnajustes.setVisibility(View.INVISIBLE);btnexport.setVisibility(View.INVISIBLE);btncal.setVisibility(View.INVISIBLE);chkret.setVisibility(View.VISIBLE);
            onoff=1;onoffvac=0;onoffbaj=0;
        } else { ocultar();  onoff=0;onoffvac=0;onoffbaj=0;}

        ioS="";
        // Proposes the direction opposite to the last stored state in key "e": after an entry
        // ("I") it offers an exit, otherwise an entry.
        if(prefe.getString("e","").equals("I")) {entrasale="O"; ioS="SAL"; edtentsal.setText(getResources().getString(R.string.txt_str_salir));
        } else { entrasale="I"; ioS="ENT"; edtentsal.setText(getResources().getString(R.string.txt_str_entrar));}

        Calendar calendar = Calendar.getInstance();
        dia2 = calendar.get(Calendar.DATE);mes2 = calendar.get(Calendar.MONTH);ano2 = calendar.get(Calendar.YEAR);ds2=calendar.get(Calendar.DAY_OF_WEEK);
        diasemana();mes2+=1;
        if(mes2<10) {messp="0"; }else{ messp="";};
        if(dia2<10) {diasp="0"; }else{ diasp="";};
        // Keeps a date picked earlier with the buttons; only the first opening uses today.
        if(fechaalter.equals("")) {
            edtfecha.setText(diaW + "-" +  ano2 + messp + mes2 + diasp + dia2);
            fechaalter=edtfecha.getText().toString();
        } else {
            edtfecha.setText(fechaalter);
        }

        // dardealta overwrites this before it is used.
        fechaalta=prefe.getString("f","");
        if (horaalter.equals("")) {
            // Default time when none was picked; it matches hh2=7, mm2=0 set in onCreate.
            edthora.setText("0700");
        } else {edthora.setText(horaalter);}
        calcularFecha();
    }

    /**
     * Saves the record for whichever panel is open. The new data must be strictly earlier than the
     * last stored punch: date plus time for a manual punch, date only for vacation and sick leave.
     * Both sides are fixed-width digit strings, so compareTo orders them chronologically.
     */
    public void dardealta(View view) {
        SharedPreferences prefe=getSharedPreferences("datosint", Context.MODE_PRIVATE);

        horaalta=edthora.getText().toString();
        fechaalta=edtfecha.getText().toString();
        // Drops the weekday prefix and dash, leaving yyyyMMdd.
        fechaalta=fechaalta.substring(3,11);

        // Last stored punch as yyyyMMddHHmm, built from keys "f" and "h" in the same layout as
        // dateNew.
        String date = prefe.getString("f","")  + prefe.getString("h","");
        String dateNew=fechaalta+horaalta;
        // E.g. with the same date on both sides, a stored time of "0800" and a new time of "0730",
        // dateNew sorts first, so comp is negative and the record is accepted; equal or later
        // values get the manualko message.
        int comp  = dateNew.compareTo(date);

        String date2 = prefe.getString("f","");
        String dateNew2 = fechaalta;
        int comp2  = dateNew2.compareTo(date2);

        if(onoff==1) {
            if(comp>=0) {
                    Toast.makeText(getApplicationContext(), R.string.txt_str_manualko, Toast.LENGTH_LONG).show();
            } else {
                // Reset before the call, because registrarFichaje inserts only while coderr stays
                // "0".
                coderr="0";
                registrarFichaje();
                if (coderr.equals("0")) {
                    // Rereads the full label, weekday prefix included, for the confirmation
                    // message.
                    horaalta=edthora.getText().toString();
                    fechaalta=edtfecha.getText().toString();
                    if(chkret.isChecked()) {
                        texttoast = getResources().getString(R.string.txt_str_ficok) + " " + getResources().getString(R.string.txt_str_ret) + " ";
                    } else {
                        texttoast = getResources().getString(R.string.txt_str_ficok) + " INC " ;
                    }
                    Toast.makeText(getApplicationContext(), texttoast + ioS + " - "+ fechaalta + " " + horaalta, Toast.LENGTH_LONG).show();
                    // When the last stored state is an entry, the time from that entry to the
                    // manual time is added to the day, month and year totals.
                    if(prefe.getString("e","").equals("I")) {
                        // The stored time is HHmm: the first two digits are hours, the next two
                        // minutes.
                        hhent=Integer.parseInt(prefe.getString("h","").substring(0,2));
                        mment=Integer.parseInt(prefe.getString("h","").substring(2,4));
                        calculaTiempo();
                    }

                    ocultar();
                    onoff=0;
                } else {
                    Toast.makeText(getApplicationContext(), R.string.txt_str_ficko, Toast.LENGTH_LONG).show();
                    ocultar();
                    onoff=0;
                }

            }
        }

        // Vacation and sick leave compare only the date (comp2), because their rows carry a fixed
        // "0000" time.
        if(onoffvac==1) {
            if(comp2>=0) {
                Toast.makeText(getApplicationContext(), R.string.txt_str_manualko, Toast.LENGTH_LONG).show();
            } else {
                coderr="0";
                registrarVacaciones();
                if (coderr.equals("0")) {
                    fechaalta=edtfecha.getText().toString();
                    texttoast = getResources().getString(R.string.txt_str_ficok) + " " + getResources().getString(R.string.txt_str_vacas);
                    Toast.makeText(getApplicationContext(), texttoast + " - "+ fechaalta, Toast.LENGTH_LONG).show();
                    ocultar();
                    onoffvac=0;
                } else {
                    Toast.makeText(getApplicationContext(), R.string.txt_str_ficko, Toast.LENGTH_LONG).show();
                    ocultar();
                    onoffvac=0;
                }

            }
        }

        if(onoffbaj==1) {
            if(comp2>=0) {
                Toast.makeText(getApplicationContext(), R.string.txt_str_manualko, Toast.LENGTH_LONG).show();
            } else {
                coderr="0";
                registrarBaja();
                if (coderr.equals("0")) {
                    fechaalta=edtfecha.getText().toString();
                    texttoast = getResources().getString(R.string.txt_str_ficok) + " " + getResources().getString(R.string.txt_str_baja);
                    Toast.makeText(getApplicationContext(), texttoast + " - "+ fechaalta, Toast.LENGTH_LONG).show();
                    ocultar();
                    onoffbaj=0;
                } else {
                    Toast.makeText(getApplicationContext(), R.string.txt_str_ficko, Toast.LENGTH_LONG).show();
                    edtfecha.setVisibility(View.INVISIBLE);
                    ocultar();
                    onoffbaj=0;
                }

            }
        }
        // Runs after every press, whichever branch was taken, and opens the time adjustment
        // screen.
        ajustarTiempos();
    }

    /**
     * Adds the minutes between the stored entry (hhent:mment) and the manual time horaalta to
     * three preference totals. The day total is "HH:mm", the month "HHH:mm" and the year
     * "HHHH:mm", and each is read back by fixed substring positions.
     */
    private void calculaTiempo() {
        Integer hhalt=Integer.parseInt(horaalta.substring(0,2));
        Integer mmalt=Integer.parseInt(horaalta.substring(2,4));
        Integer minalt=(hhalt*60)+mmalt;

        SharedPreferences prefe=getSharedPreferences("datosint", Context.MODE_PRIVATE);
        SharedPreferences.Editor obj_editor = prefe.edit();
        // With no known entry time the difference comes out as zero.
        if(hhent==null) {
            hhent=hhalt;mment=mmalt;
        }
        Integer minent=(hhent*60)+mment;
        Integer mindif=minalt-minent;
        // A negative difference means midnight was crossed: entry 22:50 (1370 min) and time 01:10
        // (70 min) give -1300 + 1440 = 140, i.e. 2 h 20 min.
        if(mindif<0) {
            mindif=mindif+1440;
        }

        Integer hhdif=mindif/60;
        Integer mmdif=mindif%60;

        // substring or parseInt throws if a key is missing or shorter than its padded format.
        Integer hhday=Integer.parseInt(prefe.getString("d","").substring(0,2));
        Integer mmday=Integer.parseInt(prefe.getString("d","").substring(3,5));
        Integer hhmonth=Integer.parseInt(prefe.getString("m","").substring(0,3));
        Integer mmmonth=Integer.parseInt(prefe.getString("m","").substring(4,6));
        Integer hhyear=Integer.parseInt(prefe.getString("a","").substring(0,4));
        Integer mmyear=Integer.parseInt(prefe.getString("a","").substring(5,7));

        hhday=hhday + hhdif;
        mmday=mmday + mmdif;
        // Minute carry: "07:50" plus 2 h 20 gives 9 h 70 min → 10 h 10 min, stored as "10:10". Two
        // values under 60 sum to under 120, so one carry is enough.
        if (mmday>59) {mmday=mmday-60; hhday=hhday + 1;}

        String hhdayS=String.valueOf(hhday);
        String mmdayS=String.valueOf(mmday);
        // Pads the hours to two digits so the next read by fixed positions lines up.
        if (hhday<10) { hhdayS="0" + String.valueOf(hhday); }
        if (hhday==0) { hhdayS="0" + String.valueOf(hhday); }
        if (mmday<10) { mmdayS="0" + String.valueOf(mmday); }
        obj_editor.putString("d",hhdayS + ":" + mmdayS);


        hhmonth=hhmonth + hhdif;
        mmmonth=mmmonth + mmdif;
        if (mmmonth>59) {mmmonth=mmmonth-60; hhmonth=hhmonth + 1;}

        String hhmonthS=String.valueOf(hhmonth);
        String mmmonthS=String.valueOf(mmmonth);
        // Three-digit padding: 7 → "07" → "007", 45 → "045", 120 stays "120".
        if (hhmonth<100) { hhmonthS="0" + String.valueOf(hhmonth); }
        if (hhmonth<10) { hhmonthS="00" + String.valueOf(hhmonth); }
        if (hhmonth==0) { hhmonthS="00" + String.valueOf(hhmonth); }
        if (mmmonth<10) { mmmonthS="0" + String.valueOf(mmmonth); }
        obj_editor.putString("m",hhmonthS + ":" + mmmonthS);

        hhyear=hhyear + hhdif;
        mmyear=mmyear + mmdif;
        if (mmyear>59) {mmyear=mmyear-60; hhyear=hhyear + 1;}

        String hhyearS=String.valueOf(hhyear);
        String mmyearS=String.valueOf(mmyear);
        // Four-digit padding in the same way: 7 → "0007", 85 → "0085", 950 → "0950".
        if (hhyear<1000) { hhyearS="0" + String.valueOf(hhyear); }
        if (hhyear<100) { hhyearS="00" + String.valueOf(hhyear); }
        if (hhyear<10) { hhyearS="000" + String.valueOf(hhyear); }
        if (hhyear==0) { hhyearS="000" + String.valueOf(hhyear); }
        if (mmyear<10) { mmyearS="0" + String.valueOf(mmyear); }
        obj_editor.putString("a",hhyearS + ":" + mmyearS);

        // apply writes all three totals in one asynchronous commit.
        obj_editor.apply();
    }

    /**
     * Inserts one manual punch row from the panel. The direction comes from the label text: the
     * enter string gives "I", the leave string gives "O", and anything else sets coderr to "1" so
     * no row is inserted. incidencia is "R" when chkret is ticked and "I" otherwise; ajuste "N"
     * marks the row as not yet sent.
     */
    private void registrarFichaje() {
        edtfecha = findViewById(R.id.edt_fecha);
        edthora = findViewById(R.id.edt_hora);
        edtentsal = findViewById(R.id.edt_io);
        entrasale="";
        if(edtentsal.getText().toString().equals(getResources().getString(R.string.txt_str_entrar))) { ioS="ENT"; entrasale="I";}
        if(edtentsal.getText().toString().equals(getResources().getString(R.string.txt_str_salir))) { ioS="SAL"; entrasale="O";}

        ConexionSQLiteHelper conn=new ConexionSQLiteHelper(this,"bd_fichajes",null,1);
        SQLiteDatabase db=conn.getWritableDatabase();

        if(chkret.isChecked()) {
            incidenciaS="R";
        } else { incidenciaS="I";}

        if(entrasale.equals("I")||entrasale.equals("O")) { }  else {
            Toast.makeText(getApplicationContext(), R.string.txt_str_datko, Toast.LENGTH_SHORT).show();
            coderr="1";
        }
        if(coderr.equals("0")) {
            // Stores the yyyyMMdd digits of the label and the HHmm time, with both coordinates
            // fixed to "0.0".
            db.execSQL("INSERT INTO fichajes (fecha, hora, entsal, incidencia, ajuste, motivo, latitud, longitud)  VALUES ('" + edtfecha.getText().toString().substring(3,11) +  "', '" + edthora.getText().toString() +   "', '" + entrasale + "', '" + incidenciaS + "', 'N', '" + motivoS + "', '0.0', '0.0')");
            db.close();
        }
    }

    /**
     * Sending starts only after confirmation: request code 2 leads to consultarListaFichajes in
     * onActivityResult.
     */
    public void mariaDB(View view) {
        Intent intent = new Intent(this, Confirmar.class);
        intent.putExtra("ACT", "mariadb");
        startActivityForResult(intent,2);
    }

    /**
     * Reads the rows to send, ordered by date and time: all rows when chkmdb is ticked, otherwise
     * only those whose ajuste starts with N.
     */
    private void consultarListaFichajes() {
        ConexionSQLiteHelper conn=new ConexionSQLiteHelper(this,"bd_fichajes",null,1);
        SQLiteDatabase db=conn.getReadableDatabase();
        DBFichajes fichajes=null;
        listaFichajes = new ArrayList<DBFichajes>();
        if(chkmdb.isChecked()) { sqlfichaje="SELECT * FROM fichajes order by fecha, hora";} else {sqlfichaje="SELECT * FROM fichajes WHERE ajuste LIKE 'N%' order by fecha, hora";}
        Cursor cursor=db.rawQuery(sqlfichaje, null);
        while (cursor.moveToNext()){
            fichajes = new DBFichajes();
            // Columns are read by position, so the table order must be id, fecha, hora, entsal,
            // incidencia, ajuste, motivo, latitud, longitud.
            fichajes.setId(cursor.getInt(0));
            fichajes.setFecha(cursor.getString(1));
            fichajes.setHora(cursor.getString(2));
            fichajes.setEntsal(cursor.getString(3));
            fichajes.setIncidencia(cursor.getString(4));
            fichajes.setAjuste(cursor.getString(5));
            fichajes.setMotivo(cursor.getString(6));
            fichajes.setLatitud(cursor.getString(7));
            fichajes.setLongitud(cursor.getString(8));

            listaFichajes.add(fichajes);
        }
        cursor.close();
        db.close();
        // Called after the cursor and database are closed; it works only from listaFichajes.
        obtenerLista();
    }

    /**
     * Sends each row as one GET request and resets ok and ko for this batch. Requests run
     * asynchronously, so the summary usually comes from the callback that brings ok plus ko to the
     * row count.
     */
    private void obtenerLista() {
        SharedPreferences prefe=getSharedPreferences("datosint", Context.MODE_PRIVATE);
        usuario2S=prefe.getString("u","");

        totreg=listaFichajes.size();
        ok=0;ko=0;

        for (int i=0; i< listaFichajes.size();i++){
            String ws;
            Integer id1=listaFichajes.get(i).getId();
            String fecha1=listaFichajes.get(i).getFecha();
            String hora1=listaFichajes.get(i).getHora();
            String entsal1=listaFichajes.get(i).getEntsal();
            String inciden1=listaFichajes.get(i).getIncidencia();
            String ajuste1=listaFichajes.get(i).getAjuste();
            String motivo1=listaFichajes.get(i).getMotivo();
            String latitud1=listaFichajes.get(i).getLatitud();
            String longitud1=listaFichajes.get(i).getLongitud();

            // With chkgeo unticked, both coordinates are sent empty.
            if(!chkgeo.isChecked()) {
                latitud1="";
                longitud1="";
            }

            // Each value is URL-encoded; the date goes in horaent and the time in horasal.
            ws="http://"+ ipS + "/webservice/wsJSONRegistro2.php?usuario=" + Uri.encode(usuario2S) + "&entsal=" + Uri.encode(entsal1) + "&horaent=" + Uri.encode(fecha1) + "&horasal=" + Uri.encode(hora1) + "&inciden=" + Uri.encode(inciden1) + "&ajuste=" + Uri.encode(ajuste1) + "&motivo=" + Uri.encode(motivo1) + "&latitud=" + Uri.encode(latitud1) + "&longitud=" + Uri.encode(longitud1);
            // el fichaje se marca como enviado solo cuando el servidor lo ha guardado
            jsonObjectRequest=new JsonObjectRequest(Request.Method.GET, ws, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    ConexionSQLiteHelper conn2 = new ConexionSQLiteHelper(Herramientas.this,"bd_fichajes",null,1);
                    SQLiteDatabase db2=conn2.getWritableDatabase();
                    // id1 is captured per row, so each callback marks only its own record with
                    // 'X'. Such rows no longer start with N and are skipped next time unless
                    // chkmdb is ticked.
                    db2.execSQL("UPDATE fichajes SET ajuste='X' WHERE id=" + id1);
                    db2.close();
                    // Then counts the success through the activity's own onResponse.
                    Herramientas.this.onResponse(response);
                }
            }, this);
            request.add(jsonObjectRequest);

         }

        // Volley delivers callbacks on the main thread, which this method is still using, so no
        // request has finished yet. The test holds here only for an empty list, which shows a
        // zero-count summary.
        if(ko+ok==listaFichajes.size()) {
            okS = String.valueOf(ok);
            koS = String.valueOf(ko);
            texttoast = getResources().getString(R.string.txt_str_record);
            Toast.makeText(getApplicationContext(), okS + " " + texttoast + " OK" + " y "+ koS + " KO", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Counts a failed send. The callback that brings ok plus ko to the list size shows the
     * summary, ending in "KOKO" when a failure came last.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        ko=ko+1;
        fichajeok="N";
        if(ko+ok==listaFichajes.size()) {
            okS = String.valueOf(ok);
            koS = String.valueOf(ko);
            texttoast = getResources().getString(R.string.txt_str_record);
            Toast.makeText(getApplicationContext(), okS + " " + texttoast + " OK" + " y "+ koS + " KOKO", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Counts a successful send after the row was marked; the same summary rule applies, with
     * "OKOK" when a success completes the batch.
     */
    @Override
    public void onResponse(JSONObject response) {

        ok=ok+1;
        fichajeok="S";
        if(ko+ok==listaFichajes.size()) {
            okS = String.valueOf(ok);
            koS = String.valueOf(ko);
            texttoast = getResources().getString(R.string.txt_str_record);
            Toast.makeText(getApplicationContext(), okS + " " + texttoast + " OKOK" + " y "+ koS + " KO", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Toggles the vacation panel, showing the date controls and hiding the hour controls and
     * chkret. The mode flags are set so that dardealta takes its onoffvac branch.
     */
    public void vacaciones(View view) {

        if (onoffvac==0) {
            edtfecha.setVisibility(View.VISIBLE);
            edtentsal.setVisibility(View.VISIBLE);btnalta.setVisibility(View.VISIBLE);
            edthora.setVisibility(View.INVISIBLE); btnhh.setVisibility(View.INVISIBLE);btnmm.setVisibility(View.INVISIBLE);btnmmenos.setVisibility(View.VISIBLE);btndmas.setVisibility(View.VISIBLE);
            btnajustes.setVisibility(View.INVISIBLE);btnexport.setVisibility(View.INVISIBLE);btncal.setVisibility(View.INVISIBLE);chkret.setVisibility(View.INVISIBLE);
            onoffvac=1;onoff=0;onoffbaj=0;
        } else { ocultar();  onoff=0;onoffvac=0;onoffbaj=0;}

        // Set even when the panel was just hidden; the direction toggle leaves this text
        // unchanged.
        edtentsal.setText(getResources().getString(R.string.txt_str_vacaciones));

        Calendar calendar = Calendar.getInstance();
        dia2 = calendar.get(Calendar.DATE);mes2 = calendar.get(Calendar.MONTH);ano2 = calendar.get(Calendar.YEAR);ds2=calendar.get(Calendar.DAY_OF_WEEK);
        diasemana();mes2+=1;
        if(mes2<10) {messp="0"; }else{ messp="";};
        if(dia2<10) {diasp="0"; }else{ diasp="";};
        // Shares fechaalter with the other panels, so a date picked in one is reused in the next.
        if(fechaalter.equals("")) {
            edtfecha.setText(diaW + "-" +  ano2 + messp + mes2 + diasp + dia2);
            fechaalter=edtfecha.getText().toString();
        } else {
            edtfecha.setText(fechaalter);
        }
    }

    /**
     * Works like vacaciones for sick leave, setting onoffbaj and the leave label instead.
     */
    public void bajas(View view) {
        if (onoffbaj==0) {
            edtfecha.setVisibility(View.VISIBLE);
            edtentsal.setVisibility(View.VISIBLE);btnalta.setVisibility(View.VISIBLE);
            edthora.setVisibility(View.INVISIBLE); btnhh.setVisibility(View.INVISIBLE);btnmm.setVisibility(View.INVISIBLE);btnmmenos.setVisibility(View.VISIBLE);btndmas.setVisibility(View.VISIBLE);
            btnajustes.setVisibility(View.INVISIBLE);btnexport.setVisibility(View.INVISIBLE);btncal.setVisibility(View.INVISIBLE);chkret.setVisibility(View.INVISIBLE);
            onoffbaj=1; onoffvac=0;onoff=0;
        } else { ocultar();  onoff=0;onoffvac=0;onoffbaj=0;}

        edtentsal.setText(getResources().getString(R.string.txt_str_bajas));

        Calendar calendar = Calendar.getInstance();
        dia2 = calendar.get(Calendar.DATE);mes2 = calendar.get(Calendar.MONTH);ano2 = calendar.get(Calendar.YEAR);ds2=calendar.get(Calendar.DAY_OF_WEEK);
        diasemana();mes2+=1;
        if(mes2<10) {messp="0"; }else{ messp="";};
        if(dia2<10) {diasp="0"; }else{ diasp="";};
        if(fechaalter.equals("")) {
            edtfecha.setText(diaW + "-" +  ano2 + messp + mes2 + diasp + dia2);
            fechaalter=edtfecha.getText().toString();
        } else {
            edtfecha.setText(fechaalter);
        }

    }

    /**
     * Stores a vacation day as an entry row and an exit row on the chosen date, both at "0000"
     * with incidencia 'V' and ajuste 'N', so they are sent like any other pair.
     */
    private void registrarVacaciones() {

        ioS="VAC";
        entrasale="I";
        motivoS="";
        ConexionSQLiteHelper conn=new ConexionSQLiteHelper(this,"bd_fichajes",null,1);
        SQLiteDatabase db=conn.getWritableDatabase();
        // dardealta sets coderr to "0" just before calling, so this guard passes on that path.
        if(coderr.equals("0")) {
            db.execSQL("INSERT INTO fichajes (fecha, hora, entsal, incidencia, ajuste, motivo, latitud, longitud)  VALUES ('" + edtfecha.getText().toString().substring(3,11) +  "', '0000', '" + entrasale + "', 'V', 'N', '" + motivoS + "', '0.0', '0.0')");
            // The second row differs only in direction.
            entrasale="O";
            db.execSQL("INSERT INTO fichajes (fecha, hora, entsal, incidencia, ajuste, motivo, latitud, longitud)  VALUES ('" + edtfecha.getText().toString().substring(3,11) +  "', '0000', '" + entrasale + "', 'V', 'N', '" + motivoS + "', '0.0', '0.0')");
            db.close();
        }
    }

    /**
     * Same pair of rows as registrarVacaciones, with incidencia 'B' for sick leave.
     */
    private void registrarBaja() {

        ioS="BAJA";
        entrasale="I";
        motivoS="";
        ConexionSQLiteHelper conn=new ConexionSQLiteHelper(this,"bd_fichajes",null,1);
        SQLiteDatabase db=conn.getWritableDatabase();
        if(coderr.equals("0")) {
            db.execSQL("INSERT INTO fichajes (fecha, hora, entsal, incidencia, ajuste, motivo, latitud, longitud)  VALUES ('" + edtfecha.getText().toString().substring(3,11) +  "', '0000', '" + entrasale + "', 'B', 'N', '" + motivoS + "', '0.0', '0.0')");
            entrasale="O";
            db.execSQL("INSERT INTO fichajes (fecha, hora, entsal, incidencia, ajuste, motivo, latitud, longitud)  VALUES ('" + edtfecha.getText().toString().substring(3,11) +  "', '0000', '" + entrasale + "', 'B', 'N', '" + motivoS + "', '0.0', '0.0')");
            db.close();
        }
    }

    /**
     * Closed state of the screen: hides every entry control and shows settings, export and
     * calendar again. Callers reset the mode flags themselves.
     */
    private void ocultar() {
        edtfecha.setVisibility(View.INVISIBLE);
        edthora.setVisibility(View.INVISIBLE);
        edtentsal.setVisibility(View.INVISIBLE);
        btnalta.setVisibility(View.INVISIBLE);
        btnhh.setVisibility(View.INVISIBLE);
        btnmm.setVisibility(View.INVISIBLE);
        btnmmenos.setVisibility(View.INVISIBLE);
        btndmas.setVisibility(View.INVISIBLE);
        btnajustes.setVisibility(View.VISIBLE);
        btnexport.setVisibility(View.VISIBLE);
        btncal.setVisibility(View.VISIBLE);
        chkret.setVisibility(View.INVISIBLE);
    }


    /**
     * Maps Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday, to a two-letter abbreviation
     * in the language named by the txt_str_idioma resource. For any other language, diaW keeps its
     * previous value.
     */
    private void diasemana() {
        String idioma;
        idioma=getResources().getString(R.string.txt_str_idioma);
        if (idioma.equals("ES")){
            if (ds2==1) {diaW="DO"; }
            if (ds2==2) {diaW="LU"; }
            if (ds2==3) {diaW="MA"; }
            if (ds2==4) {diaW="MI"; }
            if (ds2==5) {diaW="JU"; }
            if (ds2==6) {diaW="VI"; }
            if (ds2==7) {diaW="SA"; }
        }
        if (idioma.equals("EN")){
            if (ds2==1) {diaW="SU"; }
            if (ds2==2) {diaW="MO"; }
            if (ds2==3) {diaW="TU"; }
            if (ds2==4) {diaW="WE"; }
            if (ds2==5) {diaW="TH"; }
            if (ds2==6) {diaW="FR"; }
            if (ds2==7) {diaW="SA"; }
        }
        if (idioma.equals("FR")){
            if (ds2==1) {diaW="DI"; }
            if (ds2==2) {diaW="LU"; }
            if (ds2==3) {diaW="MA"; }
            if (ds2==4) {diaW="ME"; }
            if (ds2==5) {diaW="JE"; }
            if (ds2==6) {diaW="VE"; }
            if (ds2==7) {diaW="SA"; }
        }

    }

    /**
     * Opens the settings screen directly, without confirmation.
     */
    public void ajustar(View view) {
        Intent intent = new Intent(getApplicationContext(), AjustesApp.class);
        startActivity(intent);
    }

    /**
     * Opens the DiasLaborables screen.
     */
    public void caldiaslab(View view) {
        Intent intent = new Intent(this, DiasLaborables.class);
        startActivity(intent);
    }


    /**
     * Launched at the end of every dardealta call.
     */
    private void ajustarTiempos() {
        Intent intent = new Intent(getApplicationContext(), AjustarTiempos.class);
        startActivity(intent);
    }



    /**
     * Export runs only when key "f" holds a stored date; otherwise the importko message is shown.
     * Storage permissions are requested when neither read nor write is granted, and the export
     * screen starts in the same call.
     */
    public void sqlitetoxls(View view) {
        SharedPreferences prefe=getSharedPreferences("datosint", Context.MODE_PRIVATE);
        if(!prefe.getString("f","").equals("")) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 1000);
            }
            Intent intent = new Intent(this, SQLite2XLS.class);
            startActivity(intent);
        } else { Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_str_importko) , Toast.LENGTH_LONG).show(); }
    }

    /**
     * Import is confirmed first; request code 1 then opens CSV2QQLite.
     */
    public void csvtosqlite(View view) {
        Intent intent = new Intent(this, Confirmar.class);
        intent.putExtra("ACT", "import");
        startActivityForResult(intent,1);
    }

    /**
     * Dispatches confirmation results: code 1 opens the import screen, code 2 starts sending and
     * code 3 opens the listing. Any other result, a cancelled confirmation included, does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)

        {
            Intent intent = new Intent(this, CSV2QQLite.class);
            startActivity(intent);
        }
        if (requestCode == 2 && resultCode == Activity.RESULT_OK)

        {
            consultarListaFichajes();
        }
        if (requestCode == 3 && resultCode == Activity.RESULT_OK)

        {
            calcularFecha();
            Intent intent = new Intent(this, ListadoFichajes.class);
            // The listing receives today's date as yyyyMMdd from calcularFecha.
            intent.putExtra("FEC", fechaS);
            intent.putExtra("DEL", delete);
            startActivity(intent);
            // Reset after first use, so later listings from this screen get "0" instead of the
            // value that opened the activity.
            delete="0";

        }
    }



}

/*
 * Holds the name of the clock-in records table, its column names, and a CREATE TABLE statement
 * built from those constants, so the schema and any code that uses these constants share the same
 * strings.
 */
package com.calteno.fichajes.utilidades;

public class Utilidades {

    // Constantes de la tabla de fichajes
    public static final String TABLA_FICHAJES = "fichajes";
    public static final String CAMPO_ID = "id";
    /**
     * The constant is named CAMPO_IO, but the column it names is "entsal".
     */
    public static final String CAMPO_IO  = "entsal";
    public static final String CAMPO_INCIDENCIA  = "incidencia";
    public static final String CAMPO_MOTIVO  = "motivo";
    public static final String CAMPO_AJUSTE  = "ajuste";
    public static final String CAMPO_FECHA  = "fecha";
    public static final String CAMPO_HORA  = "hora";
    public static final String CAMPO_LATITUD  = "latitud";
    public static final String CAMPO_LONGITUD  = "longitud";
    /**
     * Column order here is id, fecha, hora, entsal, incidencia, ajuste, motivo, latitud, longitud,
     * which differs from the order the constants are declared in. Only id is an autoincrementing
     * integer key; every other column is TEXT, so dates, times and coordinates are stored as
     * strings.
     */
    public static final String CREAR_TABLA_FICHAJES = "CREATE TABLE " + Utilidades.TABLA_FICHAJES + " ("+Utilidades.CAMPO_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+Utilidades.CAMPO_FECHA+" TEXT, "+Utilidades.CAMPO_HORA+" TEXT, "+Utilidades.CAMPO_IO+" TEXT, "+Utilidades.CAMPO_INCIDENCIA+" TEXT, "+Utilidades.CAMPO_AJUSTE+" TEXT, "+Utilidades.CAMPO_MOTIVO+" TEXT, "+Utilidades.CAMPO_LATITUD+" TEXT, "+Utilidades.CAMPO_LONGITUD+" TEXT)";
}

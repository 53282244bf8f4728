/*
 * Holds one record's values as a plain mutable bean: each field is written and read only through
 * its own setter and getter, with no validation, conversion or defaults, so every value stays null
 * until set.
 */
package com.calteno.fichajes.entidades;

// Un registro de la tabla fichajes
public class DBFichajes {

    /**
     * Declared as the wrapper Integer rather than int, so an unset id reads back as null instead
     * of zero.
     */
    private Integer id;
    /**
     * Date and time are kept as separate strings; nothing here checks their format or combines
     * them.
     */
    private String fecha;
    private String hora;
    private String entsal;
    private String incidencia;
    private String ajuste;
    private String motivo;
    /**
     * Coordinates are stored as text exactly as given, with no numeric parsing or range check.
     */
    private String latitud;
    private String longitud;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public String getEntsal() {
        return entsal;
    }

    public void setEntsal(String entsal) {
        this.entsal = entsal;
    }

    public String getIncidencia() {
        return incidencia;
    }

    public void setIncidencia(String incidencia) {
        this.incidencia = incidencia;
    }

    public String getAjuste() {
        return ajuste;
    }

    public void setAjuste(String ajuste) {
        this.ajuste = ajuste;
    }

    public String getMotivo() {
        return motivo;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }

    public String getLatitud() {
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }
}

package com.calteno.fichajes;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Arranca la app como Android (la actividad MAIN/LAUNCHER del manifiesto) e imprime los textos
// visibles de su pantalla: mvn -q test -Dtest=Arrancar
@RunWith(RobolectricTestRunner.class)
public class Arrancar {

    @Test
    public void pantallaPrincipal() {
        Activity actividad = Pruebas.arrancar();
        System.out.println("== " + actividad.getClass().getSimpleName());
        imprimir(actividad.getWindow().getDecorView());
    }

    private static void imprimir(View vista) {
        // A view that is not VISIBLE is skipped together with all its children, so text inside
        // hidden layouts is never printed.
        if (vista.getVisibility() != View.VISIBLE) return;
        // Empty TextViews print nothing, to keep blank lines out of the output.
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            System.out.println(((TextView) vista).getText());
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) imprimir(((ViewGroup) vista).getChildAt(i));
        }
    }
}

/*
 * Shows one fixed short error toast; the type, source, action and detail arguments are accepted
 * but not displayed.
 */
package com.solvitix.tlight;

import android.content.Context;
import android.widget.Toast;

public class ErrorToaster {
    public void showError(Context context, String errorType, String source, String action,
                          String detail) {
        //Mostrar el error
        Toast.makeText(context, context.getResources().getString(R.string.str_error_clslog), Toast.LENGTH_SHORT).show();
    }
}

/*
 * Dialog preference that lets the user pick a color and stores it as an int under the "color" key.
 * Opening the dialog loads the stored value into the picker, each picker change updates a field,
 * and only a positive close writes that field back.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class ColorPreference extends DialogPreference {

    private SharedPreferences sPrefs;
    private int color = 0;
    private final Context context;

    public ColorPreference(Context context, AttributeSet attr) {
        super(context,attr);
        this.context = context;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // sPrefs is assigned here and used in onDialogClosed, so the dialog must be prepared
        // before it closes; a missing key starts the picker at white.
        sPrefs = getSharedPreferences();
        color = sPrefs.getInt("color", Color.WHITE);

        ColorPickerView colorPickerView = new ColorPickerView(context, color, new ColorPickerView.OnColorChangedListener() {
            @Override
            public void colorChanged(int pColor) {
                color = pColor;
            }
        });
        LinearLayout v = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.color_picker, null, false);
        v.addView(colorPickerView);
        builder.setView(v);
    }

    @Override
    protected void onDialogClosed(boolean pPositiveResult) {
        // On cancel nothing is written; the picked value stays only in the field and is replaced
        // by the stored one the next time the dialog opens.
        if (pPositiveResult) {
            SharedPreferences.Editor editor = sPrefs.edit();
            editor.putInt("color", color);
            editor.apply();
        }
        super.onDialogClosed(pPositiveResult);
    }
}

/*
 * Shows a read-only text input that opens a date picker on click. The picked day, month and year
 * are joined into a d/M/y string and passed to Dateparser.toDate with the pattern "dd/MM/yyyy".
 * The result is shown in the input, checked for emptiness when the field is required, and sent as
 * the value in the JSON output.
 */
package com.melvovio.app.utils.formbuilder;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.naseba7855.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DatepickerInputField extends FormView implements View.OnClickListener{
    private TCObject formfield;
    private EditText et;

    public DatepickerInputField(@NonNull Fragment fragment, TCObject formfield, Bundle arguments) {
        super(fragment,formfield,arguments);
        this.formfield = formfield;
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput,this);

        TextView label = (TextView)findViewById(R.id.label);
        label.setText(formfield.get("label",""));

        et = (EditText)findViewById(R.id.edittext);
        // Not focusable, so the keyboard never opens and a tap goes straight to onClick.
        et.setFocusable(false);
        et.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The current date is used only as the picker's starting selection; nothing is written
        // until a date is set.
        Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // the picker reports months from 0, the pattern expects them from 1
                String dateStr = dayOfMonth+"/"+(monthOfYear+1)+"/"+year;
                // The input shows what Dateparser.toDate returns for this string, not the raw
                // numbers. For example, day 5 and monthOfYear 2 give the string "5/3/" followed by
                // the year.
                et.setText(Dateparser.toDate(getContext(),dateStr,"dd/MM/yyyy"));
            }
        },c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DATE));
        dialog.show();
    }

    public boolean isComplete(){
        // An optional field is always complete; a required one is complete once any date text is
        // present.
        return !formfield.get("required","").equals("yes") || et.getText().toString().length() > 0;
    }

    @Override
    public void setRequired() {
        if(formfield.get("required","").equals("yes") && !isComplete())
            findViewById(R.id.parent).setBackgroundColor(red);
        else
            findViewById(R.id.parent).setBackgroundColor(0);
    }

    @Override
    public String getJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("formfieldid",formfield.get("id"));
            // The value sent is the formatted text from the input.
            json.put("value",et.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

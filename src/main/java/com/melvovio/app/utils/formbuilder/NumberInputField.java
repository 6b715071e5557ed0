/*
 * Shows a text input limited to a numeric keyboard, optionally filled from the field's
 * "defaultvalue". The required check looks only at whether any text is present, and the text is
 * sent unparsed as the JSON value under the field's id.
 */
package com.melvovio.app.utils.formbuilder;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.TCObject;
import com.melvovio.naseba7855.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberInputField extends FormView{
    private TCObject formfield;
    private EditText et;

    public NumberInputField(@NonNull Fragment fragment, TCObject formfield, Bundle arguments) {
        super(fragment,formfield,arguments);
        this.formfield = formfield;
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput,this);

        TextView label = (TextView)findViewById(R.id.label);
        label.setText(formfield.get("label",""));

        et = (EditText)findViewById(R.id.edittext);
        // The combined flags allow a leading minus sign and a decimal point, so text such as
        // "-3.5" can be typed.
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if(formfield.has("defaultvalue"))
            et.setText(formfield.get("defaultvalue"));
    }

    public boolean isComplete(){
        // No numeric range or format is checked; any non-empty text completes a required field.
        return !formfield.get("required","").equals("yes") || et.getText().length() != 0;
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
            // Sent as the typed string, for example "-3.5", not as a JSON number.
            json.put("value",et.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

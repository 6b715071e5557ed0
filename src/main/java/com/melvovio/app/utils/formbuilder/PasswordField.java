/*
 * Shows a password input from the form_password layout, optionally filled from the field's
 * "defaultvalue". A required field is complete once the text is non-empty, and the entered text is
 * sent as the JSON value under the field's id.
 */
package com.melvovio.app.utils.formbuilder;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.TCObject;
import com.melvovio.naseba7855.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordField extends FormView{
    private TCObject formfield;
    private EditText et;

    public PasswordField(@NonNull Fragment fragment, TCObject formfield, Bundle arguments) {
        super(fragment,formfield,arguments);
        this.formfield = formfield;
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_password,this);

        TextView label = (TextView)findViewById(R.id.label);
        label.setText(formfield.get("label",""));

        et = (EditText)findViewById(R.id.edittext);

        // A default value appears in the input and is sent unchanged unless the user edits it.
        if(formfield.has("defaultvalue"))
            et.setText(formfield.get("defaultvalue"));
    }

    public boolean isComplete(){
        // Only emptiness is checked; there is no length or character rule.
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
            // The value goes into the JSON as the text exactly as entered.
            json.put("value",et.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

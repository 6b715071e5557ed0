/*
 * Shows a form field as a single checkbox whose text comes from the field's "label" entry. It
 * reports the checked state as its completion status and serializes it as "1" or "0" under the
 * field's id. The constructor runs init() after the superclass, so the layout exists before any
 * other method reads the checkbox.
 */
package com.melvovio.app.utils.formbuilder;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.widget.CheckBox;

import com.melvovio.app.utils.TCObject;
import com.melvovio.naseba7855.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckboxField extends FormView {
    private TCObject formfield;
    private CheckBox label;

    public CheckboxField(@NonNull Fragment fragment, TCObject formfield, Bundle arguments) {
        super(fragment,formfield,arguments);
        this.formfield = formfield;
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_checkboxes,this);

        // The view with id label is the CheckBox itself, so it carries both the caption and the
        // checked state.
        label = (CheckBox) findViewById(R.id.label);
        label.setText(formfield.get("label",""));
    }

    public boolean isComplete(){
        // Ignores the "required" flag, so an optional but unchecked box also counts as incomplete
        // here.
        return label.isChecked();
    }

    @Override
    public void setRequired() {
        // Only a field marked "yes" gets the inherited red highlight; colour 0 is fully
        // transparent and clears an earlier highlight.
        if(formfield.get("required","").equals("yes") && !isComplete())
            findViewById(R.id.label).setBackgroundColor(red);
        else
            findViewById(R.id.label).setBackgroundColor(0);
    }

    @Override
    public String getJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("formfieldid",formfield.get("id"));
            json.put("value",label.isChecked()?"1":"0");

        } catch (JSONException e) {
            // On a JSONException the error is printed and whatever was put so far is still
            // returned.
            e.printStackTrace();
        }
        return json.toString();
    }
}

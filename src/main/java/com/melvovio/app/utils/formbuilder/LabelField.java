/*
 * Shows static text from the field's "label" entry, optionally enlarged. Like other display-only
 * fields, it always counts as complete, has no required highlight, and returns null instead of
 * JSON.
 */
package com.melvovio.app.utils.formbuilder;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.melvovio.app.utils.TCObject;
import com.melvovio.naseba7855.R;

public class LabelField extends FormView {
    private TCObject formfield;

    public LabelField(@NonNull Fragment fragment, TCObject formfield, Bundle arguments) {
        super(fragment,formfield,arguments);
        this.formfield = formfield;
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_label,this);

        TextView label = (TextView)findViewById(R.id.label);
        label.setText(formfield.get("label",""));

        // "subtitle" sets 18sp and "title" sets 20sp; any other or missing fontsize keeps the size
        // from the form_label layout.
        if(formfield.get("fontsize","").equals("subtitle"))
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        else if(formfield.get("fontsize","").equals("title"))
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
    }

    @Override
    public boolean isComplete() {
        // There is no input to fill, so it never blocks the form from being completed.
        return true;
    }

    @Override
    public void setRequired() { }

    @Nullable
    @Override
    public String getJSONString() {
        // Null signals there is no submitted value, unlike input fields, which always return a
        // JSON object.
        return null;
    }
}

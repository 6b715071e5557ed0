/*
 * Shows an editable email input, optionally filled from the field's "defaultvalue". Its completion
 * check combines a format test with the required flag, and the entered text is sent as the JSON
 * value under the field's id.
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

public class EmailField extends FormView{
    private TCObject formfield;
    private EditText et;

    public EmailField(@NonNull Fragment fragment, TCObject formfield, Bundle arguments){
        super(fragment,formfield,arguments);
        this.formfield = formfield;
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_emailinput,this);

        TextView label = (TextView)findViewById(R.id.label);
        label.setText(formfield.get("label",""));

        et = (EditText)findViewById(R.id.edittext);

        if(formfield.has("defaultvalue"))
            et.setText(formfield.get("defaultvalue"));
    }

    public boolean isComplete(){
        boolean valid = true;
        String regex = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,63}";
        if(et.getText().length() > 0 && !et.getText().toString().matches(regex))
            valid = false;
        else if(formfield.get("required","").equals("yes") && et.getText().length() == 0)
            valid = false;

        return valid;
    }

    @Override
    public void setRequired() {
        // The red highlight needs both the required flag and a failed check, so an optional field
        // with a malformed address fails isComplete() but is not highlighted.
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
            // The raw text is sent even when it failed the format check; this method does not
            // check it again.
            json.put("value",et.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

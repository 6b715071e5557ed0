/*
 * Shows a read-only text input whose choices are the "value" column of formfieldoptions rows
 * linked to this field's id. A click loads those rows into a list dialog, and picking one writes
 * it into the input. The same rows decide the form's flow. hasNextPageId() reports whether any
 * option points to another screen, and getNextPageId() looks up the option matching the current
 * text to return its next screen id.
 */
package com.melvovio.app.utils.formbuilder;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DropdownInputField extends FormView implements View.OnClickListener{
    private TCObject formfield;
    private EditText et;
    /**
     * Stored in a field so the item listener, built before the dialog, can dismiss it.
     */
    private AlertDialog dialog;

    public DropdownInputField(@NonNull Fragment fragment, TCObject formfield, Bundle arguments) {
        super(fragment,formfield,arguments);
        this.formfield = formfield;
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput,this);

        TextView label = (TextView)findViewById(R.id.label);
        label.setText(formfield.get("label",""));

        et = (EditText)findViewById(R.id.edittext);
        // Not focusable, so the value can come only from defaultvalue or from the option dialog.
        et.setFocusable(false);
        et.setOnClickListener(this);

        // A configured default is shown before the user makes any choice, and it is sent as-is if
        // left unchanged.
        if(formfield.has("defaultvalue"))
            et.setText(formfield.get("defaultvalue"));
    }

    @Override
    public void onClick(View v) {
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(),android.R.layout.select_dialog_singlechoice);
        // Options are read on every click, so changes to formfieldoptions show up the next time
        // the dialog opens.
        List<TCObject> formfieldoptions = DB.getListFromDb("formfieldoptions","formfieldid",formfield.get("id"));
        for(TCObject object : formfieldoptions) arrayAdapter.add(object.get("value"));

        ListView listview = new ListView(getContext());
        listview.setAdapter(arrayAdapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                et.setText(arrayAdapter.getItem(position));
                dialog.dismiss();
            }
        });

        // A single option is written in immediately, replacing any default; the dialog still
        // opens.
        if(formfieldoptions.size() == 1)
            et.setText(formfieldoptions.get(0).get("value"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setView(listview);
        dialog = builder.create();
        dialog.show();
    }

    public boolean isComplete(){
        // An optional field is always complete; a required one needs non-empty text, which a
        // defaultvalue already gives.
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
            json.put("value",et.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public boolean hasNextPageId(){
        // Stays false when the field has no options or every option's formflow_nextscreenid is
        // "0".
        boolean hasNext = false;
        List<TCObject> formfieldoptions = DB.getListFromDb("formfieldoptions","formfieldid",formfield.get("id"));
        for(TCObject object : formfieldoptions){
            // One option with a screen id other than "0" is enough; for example, option ids "0",
            // "0", "7" give true at the third row.
            if(!object.get("formflow_nextscreenid").equals("0")){
                hasNext = true;
                break;
            }
        }
        return hasNext;
    }

    @Override
    public String getNextPageId(){
        // quotes in the chosen value are doubled so they stay inside the SQL literal
        TCObject formfieldoption = DB.getFirstObject("formfieldoptions","value == '" + et.getText().toString().replace("'", "''") +
                "' AND formfieldid",formfield.get("id"));
        // Falls back to "0", the same value hasNextPageId() treats as having no next screen. If
        // several options share the chosen text, the first row returned decides.
        return formfieldoption.get("formflow_nextscreenid","0");
    }
}

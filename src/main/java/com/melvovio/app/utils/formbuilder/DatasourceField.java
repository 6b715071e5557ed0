/*
 * Shows a read-only text input whose choices are the "name" column of rows returned by a query
 * string taken from the arguments Bundle. init() runs that query once and fills in the value when
 * exactly one row comes back. Each click runs the query again and shows the rows in a list dialog;
 * picking one writes its name into the input and closes the dialog. The text is then used for the
 * required check and sent as the value in the JSON output.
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

public class DatasourceField extends FormView implements View.OnClickListener{
    private TCObject formfield;
    private EditText et;
    private AlertDialog dialog;
    /**
     * Kept so that both init() and every click can run the same "query" string again.
     */
    private Bundle arguments;

    public DatasourceField(@NonNull Fragment fragment, TCObject formfield, Bundle arguments) {
        super(fragment,formfield,arguments);
        this.formfield = formfield;
        this.arguments = arguments;
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput,this);

        TextView label = (TextView)findViewById(R.id.label);
        label.setText(formfield.get("label",""));

        et = (EditText)findViewById(R.id.edittext);
        // With focus turned off no keyboard opens, so the value can only change through the dialog
        // opened by the click.
        et.setFocusable(false);
        et.setOnClickListener(this);

        List<TCObject> formfieldoptions = DB.getQueryFromDb(arguments.getString("query"));
        // With exactly one matching row there is nothing to choose, so it is filled in at once;
        // with zero or several rows the input stays empty.
        if(formfieldoptions.size() == 1)
            et.setText(formfieldoptions.get(0).get("name"));
    }

    @Override
    public void onClick(View v) {
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.select_dialog_singlechoice);
        // Run again on each click rather than cached from init(), so the list reflects the
        // database at that moment.
        List<TCObject> formfieldoptions = DB.getQueryFromDb(arguments.getString("query"));
        for(TCObject object : formfieldoptions) arrayAdapter.add(object.get("name"));

        ListView listview = new ListView(getContext());
        listview.setAdapter(arrayAdapter);

        // The listener reads the dialog field, which is only assigned further down; it cannot fire
        // before show(), so by then it holds the current dialog.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                et.setText(arrayAdapter.getItem(position));
                dialog.dismiss();
            }
        });

        // Fills the input before the dialog even opens when only one row exists; the dialog is
        // still shown.
        if(formfieldoptions.size() == 1)
            et.setText(formfieldoptions.get(0).get("name"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setView(listview);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean isComplete(){
        // An optional field is always complete; a required one needs non-empty text. For example,
        // required "yes" with empty text gives false.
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
            // The chosen name is sent as shown, not the row's id or any other column.
            json.put("value",et.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

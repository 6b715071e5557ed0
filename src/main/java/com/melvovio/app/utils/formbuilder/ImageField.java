/*
 * Shows an image in place of an input: the layout's label view is hidden, and the field's "label"
 * entry is passed to FastImageLoader as the image to display. It holds no user value, so it always
 * counts as complete, never highlights, and returns null instead of JSON.
 */
package com.melvovio.app.utils.formbuilder;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.naseba7855.R;

public class ImageField extends FormView {
    private TCObject formfield;

    public ImageField(@NonNull Fragment fragment, TCObject formfield, Bundle arguments) {
        super(fragment,formfield,arguments);
        this.formfield = formfield;
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_picture_input,this);

        // The "label" entry is used as the image source below, so the text label is hidden rather
        // than filled.
        findViewById(R.id.label).setVisibility(GONE);

        ImageView picture = (ImageView) findViewById(R.id.picture);
        // A new loader is created for every ImageField, and the image is loaded straight into the
        // picture view.
        new FastImageLoader(getContext()).DisplayImage(formfield.get("label"),picture);
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public void setRequired() { }

    @Nullable
    @Override
    public String getJSONString() {
        // Null rather than an empty JSON object, because this field has no value to submit.
        return null;
    }
}

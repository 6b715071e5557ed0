package com.melvovio.app.utils.formbuilder;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;

import com.melvovio.app.utils.TCObject;

/**
 * One field of a native form (a formfields row), laid out vertically. The form asks each field
 * whether it is complete, lets it mark itself when a required answer is missing, and collects its
 * answer as {"formfieldid":..,"value":..} (null for fields without an answer). A field whose
 * options lead to another screen says so with hasNextPageId/getNextPageId.
 */
public abstract class FormView extends LinearLayout {

    /**
     * Marks a required field that is not filled in.
     */
    protected final int red = 0xFFEF9A9A;

    public FormView(@NonNull Fragment fragment, TCObject formfield, Bundle arguments) {
        super(fragment.getActivity());
        setOrientation(VERTICAL);
    }

    public abstract boolean isComplete();

    public abstract void setRequired();

    @Nullable
    public abstract String getJSONString();

    public boolean hasNextPageId() {
        return false;
    }

    /**
     * "0" means no other screen.
     */
    public String getNextPageId() {
        return "0";
    }

    /**
     * Results of activities a field starts (camera, gallery); fields that start none ignore them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

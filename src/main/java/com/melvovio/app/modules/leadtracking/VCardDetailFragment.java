/*
 * Shows a vCard, passed as the "vcard" argument, in the attendee detail layout. Instead of a photo
 * it shows an initials badge, then the formatted name and a "title, company" line. It adds a
 * tappable cell for the first email and one for each phone number.
 */
package com.melvovio.app.modules.leadtracking;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.naseba7855.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;
import ezvcard.property.Telephone;
import ezvcard.property.Title;

public class VCardDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.attendee_detail, container, false);
        Bundle b = getArguments();

        // Requires an arguments bundle holding the vCard text.
        String barcode = b.getString("vcard");

        final VCard vcard = Ezvcard.parse(barcode).first();


        RoundedImageView iv = (RoundedImageView) v.findViewById(com.daimajia.easing.R.id.image);
        TextView name = (TextView) v.findViewById(R.id.name);
        TextView sub = (TextView) v.findViewById(R.id.sub);

        // The photo view is hidden and the initials badge shown in its place.
        iv.setVisibility(View.GONE);
        TextView initial = (TextView) v.findViewById(R.id.initial);
        initial.setVisibility(View.VISIBLE);

        FormattedName fn = vcard.getFormattedName();
        if (fn != null) {
            // Splits on runs of spaces and takes the first letters of the first two words: "  ada
            // lovelace " gives "AL", "Ada" gives "A" and an empty name gives "".
            String[] split = fn.getValue().trim().split(" +");
            initial.setText(((split[0].length() > 0 ? split[0].substring(0, 1) : "") + (split.length > 1 ? split[1].substring(0, 1) : "")).toUpperCase());
            name.setText(fn.getValue());
        }

        String subTxt = "";


        // The subline is filled only when an ORG property exists; the title comes from the first
        // TITLE property.
        Organization org = vcard.getOrganization();
        if (org != null) {
            String company = "", title = "";
            if (org.getValues().size() > 0) {
                company = org.getValues().get(0);
            }
            if (vcard.getTitles().size() > 0) {
                title = vcard.getTitles().get(0).getValue();
            }

            subTxt += title;
            // A title "CEO" and company "Acme" give "CEO, Acme"; with no title the result is "
            // Acme".
            subTxt += (subTxt.length() > 0 ? ", " : " ") + company;
        }
        sub.setText(subTxt);


        // Only the first email gets a cell; tapping it starts a mail to that address.
        if (vcard.getEmails().size() > 0) {

            Cell c = UI.addCell(v, vcard.getEmails().get(0).getValue(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Actions.doMail(getActivity(), vcard.getEmails().get(0).getValue());

                }
            }, UI.getColorOverlay(getActivity(), R.drawable.icon_email, LO.getLo("actionImageOverlayColor")));
            c.setBackgroundDrawable(UI.getBackground());
        }

        // One cell per TEL property; tapping it calls that number through Actions.doCall.
        for (final Telephone o : vcard.getTelephoneNumbers()) {
            Cell c = UI.addCell(v, o.getText(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Actions.doCall(getActivity(), o.getText(), VCardDetailFragment.this);

                }
            }, UI.getColorOverlay(getActivity(), R.drawable.icon_tel, LO.getLo("actionImageOverlayColor")));
            c.setBackgroundDrawable(UI.getBackground());
        }

        return v;
    }

}

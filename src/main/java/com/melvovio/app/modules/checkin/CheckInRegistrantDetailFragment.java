/*
 * Shows one registrant on the check-in screen and lets the user check them in or out. onCreate
 * reads the registrant id, a parent type and id, and any earlier result from the arguments, and
 * onViewCreated builds everything from them: an optional seating pager with page dots, the name,
 * picture, contact cells and the check-in and check-out icons. Clicking an icon writes an
 * operation into the registrant object held in that icon's tag and passes it to processCheckIn or
 * processCheckout. performTask runs the requested operation for a scan object, and postTask turns
 * a result code into the same banner and button states that processCheckInResult draws. The last
 * successful code is kept in operationResult and handed back by setResult when back is pressed.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.TelratixViewUtil;
import com.melvovio.naseba7855.R;

import java.util.List;

public class CheckInRegistrantDetailFragment extends CheckInBaseFragment implements View.OnClickListener
{
    /**
     * Item id of the close menu entry; onCreateOptionsMenu adds the entry with it and
     * onOptionsItemSelected matches on it.
     */
    private final int CLOSE = 55;

    /**
     * id comes from the "id" argument and is required; parenttype and parentid are only passed on
     * to the check-in and check-out operations in performTask.
     */
    private String id, parenttype, parentid;
    private ViewPager mViewPager;
    private LinearLayout seatIndicator;
    /**
     * Both dot drawables are created once while the dots are built, and selectPage reuses them
     * when the page changes.
     */
    private Drawable selectedPageIndicatorDrawable;
    private Drawable deSelectedIndicatorDrawable;
    private ScrollView scrollView;

    private ImageView checkInImageView;
    private ImageView checkOutImageView;
    private ImageView picImageView;

    private TextView checkInStatusTextView;
    private TextView registrantCategoryTextView;
    private TextView nameTextView;
    private TextView companyTextView;

    private View checkInStatusView;
    private View errorView;
    /**
     * checkInResult is the result code passed in the arguments and sets the first banner;
     * operationResult is the latest code accepted by postTask and is returned by setResult.
     */
    private String checkInResult;
    private String operationResult;
    /**
     * Read from the arguments and only compared with the invalid-registrant message in
     * onViewCreated.
     */
    private String error;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        // The screen needs a non-empty "id" argument; without one the fragment is finished and
        // nothing else is read.
        if (extras != null && !StringUtil.isNullOREmpty(extras.getString("id")))
        {
            id = extras.getString("id");
            parenttype = getArguments().getString("parenttype");
            parentid = getArguments().getString("parentid");


            /*
             *   for displaying Messages when :
             *                   *checkin is success
             *                   *checkin is already done
             *                   *checkout is success
             *                   * failed
             */
            checkInResult = extras.getString("result");
            error = extras.getString("error");
            // Needed so that onCreateOptionsMenu is called and the close entry appears.
            setHasOptionsMenu(true);

        } else
        {
            Navigation.finish(this);
            App.Dev.log("CheckIn Registrant Detail", "Id not found");
            return;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.layout_check_in_registrant_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.parseColor("#f4f6f8"));

        View detailView = view.findViewById(R.id.view_detail);
        // The detail and picture views must sit in a RelativeLayout for these casts to work; their
        // params are changed later, depending on whether there is a picture, to set header height
        // and detail offset.
        final RelativeLayout.LayoutParams detailViewParam = (RelativeLayout.LayoutParams) detailView.getLayoutParams();

        View pictureView = view.findViewById(R.id.ll_pic);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pictureView.getLayoutParams();

        //Initialize views

        View containerView = view.findViewById(android.support.design.R.id.container);


        containerView.setMinimumHeight(UI.dpToPx(80));

        checkInStatusTextView = (TextView) view.findViewById(R.id.tv_check_in_status);
        registrantCategoryTextView = (TextView) view.findViewById(R.id.tv_category);
        nameTextView = (TextView) view.findViewById(R.id.tv_name);
        companyTextView = (TextView) view.findViewById(R.id.tv_company);

        picImageView = (ImageView) view.findViewById(R.id.iv_picture);
        checkInImageView = (ImageView) view.findViewById(R.id.iv_check_in);
        checkOutImageView = (ImageView) view.findViewById(R.id.iv_check_out);

        checkInStatusView = view.findViewById(R.id.ll_check_in_msg);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        //fetch Checksettings
        TCObject settings = DB.getFirstObject("checkinsettings", "eventid", Event.getInstance().getId());


        View seatingView = view.findViewById(R.id.ll_seating);
        // Seating is shown only when the setting "eseating" is exactly "1"; a missing key falls
        // back to "0" and hides the seating view.
        boolean seatingEnable = settings.get("eseating", "0").equals("1");
        if (seatingEnable)
        {
            String selection = "eventid =? AND registrantid=?";
            // The two values fill the two placeholders in order: event id first, then registrant
            // id.
            String[] selectionArgs = new String[]{Event.getInstance().getId(), id};
            //fetch seating details
            List<TCObject> tcObjectListSeats = DB.getListFromDb("registranteseatingdata", selection, selectionArgs);
            int dataSize = tcObjectListSeats.size();
            if (dataSize > 0)
            {
                seatingView.setVisibility(View.VISIBLE);
                //Initialize views
                int backGroundColor = LO.getLo("navbarColor");
                seatingView.setVisibility(View.VISIBLE);
                seatingView.setBackgroundColor(backGroundColor);
                mViewPager = (ViewPager) seatingView.findViewById(R.id.view_pager_seating);


                // The nav bar color is passed to the adapter so every seating page has the same
                // background as its container.
                final ViewPagerSeatingAdapter adapter = new ViewPagerSeatingAdapter(getActivity(), tcObjectListSeats, backGroundColor);
                mViewPager.setAdapter(adapter);

                // hand the gesture either to the pager or to the scroll view, depending on the drag direction
                mViewPager.setOnTouchListener(new View.OnTouchListener()
                {
                    // Threshold in raw screen pixels, because getRawX and getRawY report pixels. A
                    // drag of 40 px sideways and 10 px down counts as horizontal; a drag of 20 px
                    // in either direction does nothing yet.
                    int dragthreshold = 30;
                    int downX;
                    int downY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                                // Remember where the finger went down so every later move is
                                // measured from this point, not from the previous move.
                                downX = (int) event.getRawX();
                                downY = (int) event.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                int distanceX = Math.abs((int) event.getRawX() - downX);
                                int distanceY = Math.abs((int) event.getRawY() - downY);
                                // Vertical wins only when it is both larger than the horizontal
                                // distance and past the threshold; with dx 5 and dy 45, the
                                // pager's parent may intercept again so the vertical scroll can
                                // take the drag. Equal distances change nothing.
                                if (distanceY > distanceX && distanceY > dragthreshold)
                                {
                                    mViewPager.getParent().requestDisallowInterceptTouchEvent(false);
                                    scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                                } else if (distanceX > distanceY && distanceX > dragthreshold)
                                {
                                    // Horizontal drags stop the pager's parent from intercepting,
                                    // so the swipe stays with the pager.
                                    mViewPager.getParent().requestDisallowInterceptTouchEvent(true);
                                    scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                // On release both flags are cleared so the next gesture starts
                                // with neither view blocked.
                                scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                                mViewPager.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                        // Returning false lets the pager handle the event as well, so its own
                        // swiping still works.
                        return false;
                    }
                });

                // Page indicator dots

                seatIndicator = (LinearLayout) view.findViewById(R.id.ll_seat_indicator);
                int indicationSize = tcObjectListSeats.size();
                // Here the list has at least one row, so this hides the dots when there is exactly
                // one seat.
                if (1 >= indicationSize)
                {
                    seatIndicator.setVisibility(View.GONE);
                } else
                {
                    LinearLayout.LayoutParams indicatorViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins are plain pixel values, 16 on each side of every dot.
                    indicatorViewParams.leftMargin = 16;
                    indicatorViewParams.rightMargin = 16;

                    // Creating a dot

                    selectedPageIndicatorDrawable = TelratixViewUtil.getCustomDrawable(GradientDrawable.OVAL, Color.WHITE, 0, 0, 0, 24, 24);
                    deSelectedIndicatorDrawable = TelratixViewUtil.getCustomDrawable(GradientDrawable.OVAL, Color.GRAY, 0, 0, 0, 24, 24);

                    // One dot per seating row, which matches the adapter's page count.
                    for (int index = 0; index < indicationSize; index++)
                    {
                        ImageView dotView = new ImageView(getContext());
                        // The first dot starts selected because the pager opens on page 0.
                        if (index == 0)
                        {
                            dotView.setImageDrawable(selectedPageIndicatorDrawable);
                        } else
                        {
                            dotView.setImageDrawable(deSelectedIndicatorDrawable);
                        }
                        seatIndicator.addView(dotView, indicatorViewParams);
                    }

                    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
                    {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                        {
                        }

                        @Override
                        public void onPageSelected(int position)
                        {
                            // Keeps the dots in step with the page the user lands on.
                            selectPage(position);
                        }

                        @Override
                        public void onPageScrollStateChanged(int state)
                        {

                        }

                    });
                }
            } else
            {
                // Hide seating option
                seatingView.setVisibility(View.GONE);
            }

        } else
        {
            seatingView.setVisibility(View.GONE);
        }

        errorView = view.findViewById(R.id.view_error);
        nameTextView.setTextColor(LO.getLo("textcolor"));
        companyTextView.setTextColor(LO.getLo("textcolor"));

        // An invalid registrant needs both exact strings, result and error. The raw id is shown as
        // the name, no registrant row is read, and no check-in or check-out icon is set up.
        if (!StringUtil.isNullOREmpty(checkInResult) && !StringUtil.isNullOREmpty(error) && "RESULT_INVALID_REGISTRANT".equals(checkInResult) && "Invalid registrant".equals(error))
        {

            nameTextView.setText(id);
            //adjust pic view layout
            params.height = UI.dpToPx(120);
            detailViewParam.setMargins(0, UI.dpToPx(80), 0, 0);

            pictureView.setBackgroundColor(LO.getLo("navbarColor"));
            picImageView.setVisibility(View.GONE);

            checkInStatusView.setVisibility(View.VISIBLE);
            checkInStatusView.setBackgroundColor(Color.parseColor("#EC1C19"));
            checkInStatusTextView.setVisibility(View.VISIBLE);

            // The localized invalid-registrant label is shown in upper case in the banner.
            checkInStatusTextView.setText((Localization.getStringByName(getContext(), "checkin_label_invalid_registrant")).toUpperCase());
        } else
        {
            //if there is no resultant view show default
            TCObject registrantObject;
            // With no earlier result only the registrant table is read. After an operation, a row
            // without "id" falls back to tmp_registrant, so a registrant only found there can
            // still be shown.
            if (StringUtil.isNullOREmpty(checkInResult))
            {
                registrantObject = DB.getFirstObject("registrant", "id", id);
            } else
            {
                //if after checkin,checkout operation it is showing message
                registrantObject = DB.getFirstObject("registrant", "id", id);
                if (!registrantObject.has("id"))
                    registrantObject = DB.getFirstObject("tmp_registrant", "id", id);
            }
            // A final copy so that the anonymous click listeners below can use it.
            final TCObject registrant = registrantObject;

            // The registrant travels in the view tag; onClick reads it back from there. Both icons
            // hold the same object.
            checkInImageView.setTag(registrant);
            checkInImageView.setOnClickListener(CheckInRegistrantDetailFragment.this);
            // Check-out is offered unless "disablecheckout" is set to something other than "0".
            if (settings.get("disablecheckout", "0").equals("0"))
            {
                checkOutImageView.setVisibility(View.VISIBLE);
                checkOutImageView.setTag(registrant);
                checkOutImageView.setOnClickListener(CheckInRegistrantDetailFragment.this);
            } else
                checkOutImageView.setVisibility(View.GONE);
            view.findViewById(R.id.view_check_in).setVisibility(View.VISIBLE);

            final String firstName = registrant.get("firstname");
            final String name = registrant.get("name");
            // First name and name are joined with a space: "Ana" and "Li" give "Ana Li", only "Li"
            // gives "Li", and only "Ana" gives "Ana " with a trailing space.
            StringBuilder completeName = new StringBuilder();
            if (!StringUtil.isNullOREmpty(firstName))
            {
                completeName.append(firstName);
                completeName.append(" ");
            }
            if (!StringUtil.isNullOREmpty(name))
            {
                completeName.append(name);
            }
            nameTextView.setText(completeName);

            String url = registrant.get("imageurl");

            if (StringUtil.isNullOREmpty(url))
            {
                //adjust pic view layout
                params.height = UI.dpToPx(120);
                detailViewParam.setMargins(0, UI.dpToPx(80), 0, 0);

                view.findViewById(R.id.ll_pic).setBackgroundColor(LO.getLo("navbarColor"));
                picImageView.setVisibility(View.GONE);

            } else
            {
                // With a picture the header is 220 dp tall, the image is resized to that height
                // and the full screen width, and the details start 180 dp down.
                int ih = UI.dpToPx(220);
                int iw = getResources().getDisplayMetrics().widthPixels;

                //adjust pic view layout
                params.height = ih;
                detailViewParam.setMargins(0, UI.dpToPx(180), 0, 0);

                picImageView.setVisibility(View.VISIBLE);
                ImageUtil.showImageWithResize(getContext(), picImageView, url, ih, iw, R.drawable.icon_exhibitors);
                // Makes the status banner half transparent.
                checkInStatusView.setAlpha(0.5f);
            }

            String company = registrant.get("company");
            String function = registrant.get("function");
            // Function and company are joined with " at " only when both are set: "Engineer" and
            // "Acme" give "Engineer at Acme", while only "Acme" gives "Acme".
            StringBuilder desc = new StringBuilder();
            if (!StringUtil.isNullOREmpty(function))
            {
                desc.append(function);
            }
            if (!StringUtil.isNullOREmpty(desc.toString()) && !StringUtil.isNullOREmpty(company))
            {
                desc.append(" at ");
            }
            if (!StringUtil.isNullOREmpty(company))
            {
                desc.append(company);
            }
            // When both are empty, the company view keeps the visibility it has in the layout.
            if (!StringUtil.isNullOREmpty(desc.toString()))
            {
                companyTextView.setVisibility(View.VISIBLE);
                companyTextView.setText(desc.toString());
            }
            if (registrant.has("description"))
            {
                // The description is rendered as HTML into its own cell.
                Cell c = UI.addCell(view, Html.fromHtml(registrant.get("description")));
                c.setBackgroundDrawable(UI.getBackground());
                c.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            Cell c;

            // The email cell is added whatever the value is; the phone, address and country cells
            // below are added only when their key exists.
            c = UI.addNewCell(view, registrant.get("email"), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Actions.doMail(getActivity(), registrant.get("email"));
                }
            }, UI.getColorOverlay(getActivity(), R.drawable.icon_email, LO.getLo("actionImageOverlayColor")));
            c.setBackgroundDrawable(UI.getBackground());
            if (registrant.has("phonenr"))
            {
                c = UI.addNewCell(view, registrant.get("phonenr"), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Passes the fragment along as well as the activity and the number.
                        Actions.doCall(getActivity(), registrant.get("phonenr"), CheckInRegistrantDetailFragment.this);
                    }
                }, UI.getColorOverlay(getActivity(), R.drawable.icon_tel, LO.getLo("actionImageOverlayColor")));
                c.setBackgroundDrawable(UI.getBackground());
            }
            if (registrant.has("country"))
                UI.addNewCell(view, registrant.get("country"), null, UI.getColorOverlay(getActivity(), R.drawable.icon_flag, LO.getLo("actionImageOverlayColor")));
            if (registrant.has("address"))
            {
                c = UI.addNewCell(view, registrant.get("address"), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Actions.doNavigate(getActivity(), registrant.get("address"));
                    }
                }, UI.getColorOverlay(getActivity(), R.drawable.icon_navigate_white, LO.getLo("actionImageOverlayColor")));
                c.setBackgroundDrawable(UI.getBackground());
            }
            UI.AddRegistrantMetaData(CheckInRegistrantDetailFragment.this, id, view);


            // The banner from the arguments is drawn last, because processCheckInResult needs the
            // name text and the views bound above.
            if (!StringUtil.isNullOREmpty(checkInResult))
            {
                processCheckInResult(registrant.get("id"), checkInResult);
            }
        }
    }

    private void selectPage(int position)
    {
        // Walks every dot and marks only the one at position as selected, so exactly one dot is
        // highlighted afterwards.
        int childCount = seatIndicator.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            ImageView imageView = (ImageView) seatIndicator.getChildAt(i);
            if (position == i)
            {
                imageView.setImageDrawable(selectedPageIndicatorDrawable);
            } else
            {
                imageView.setImageDrawable(deSelectedIndicatorDrawable);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Added with id CLOSE and always shown as an action icon.
        MenuItem refresh = menu.add(Menu.NONE, CLOSE, Menu.NONE, "Close");
        refresh.setIcon(R.drawable.ad_close_x);
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        switch (item.getItemId())
        {
            case CLOSE:
                close();
                break;
            default:
                break;
        }

        // The superclass result is returned even after close has run.
        return super.onOptionsItemSelected(item);
    }

    private void close()
    {
        Navigation.finish(this);
    }

    private void setResult()
    {
        // A result is set only when an operation succeeded on this screen. Leaving through the
        // close menu entry calls close(), which does not call this method.
        if (!StringUtil.isNullOREmpty(operationResult)) //Set result values when we modify some value on this page.
        {
            final Intent intent = new Intent();
            intent.putExtra("result", operationResult);
            setResult(Activity.RESULT_OK, intent);
        }
    }

    @Override
    public boolean onBackPressed()
    {
        setResult();
        // The result must be set before the superclass handles back.
        return super.onBackPressed();
    }

    private void processCheckInResult(String id, String result)
    {
        // Each success disables the icon that was just used and dims it to 0.2, colors and fills
        // the banner, lists the categories, and re-enables the other icon.
        // "RESULT_ALREADY_CHECK_OUT" and unknown codes change nothing.
        switch (result)
        {

            case "RESULT_CHECK_IN_SUCCESS":

                checkInImageView.setEnabled(false);
                checkInImageView.setAlpha(0.2f);
                checkInImageView.setImageResource(R.drawable.ic_fill_checkin);

                checkInStatusView.setVisibility(View.VISIBLE);
                checkInStatusView.setBackgroundColor(Color.parseColor("#7ED321"));
                checkInStatusTextView.setVisibility(View.VISIBLE);

                // The banner reads the current name text, then a space, then the localized label,
                // all upper-cased; a name of "Ana Li" starts the banner with "ANA LI ".
                checkInStatusTextView.setText((nameTextView.getText() + " " + Localization.getStringByName(getActivity(), "checkin_label_checked_in")).toUpperCase());
                // read the categories for the checked in id
                String categories = "";
                // Category names are joined with ", ": "VIP" and "Press" give "VIP, Press", shown
                // as "VIP, PRESS". The category view only appears when at least one name is found.
                final List<TCObject> cats = DB.getListFromDb("registrantcategory", "registrantid", id);
                for (int i = 0; i < cats.size(); i++)
                {
                    if (!categories.equals(""))
                        categories += ", ";
                    categories += cats.get(i).get("name");

                }
                if (!StringUtil.isNullOREmpty(categories))
                {
                    registrantCategoryTextView.setVisibility(View.VISIBLE);
                    registrantCategoryTextView.setText(categories.toUpperCase());
                }
                // Check-out is enabled again so the same person can be checked out straight away.
                checkOutImageView.setEnabled(true);
                checkOutImageView.setAlpha(1f);
                checkOutImageView.setImageResource(R.drawable.ic_checkout);

                break;
            case "RESULT_ALREADY_CHECK_IN":
                checkInImageView.setEnabled(false);
                checkInImageView.setAlpha(0.2f);
                checkInImageView.setImageResource(R.drawable.ic_fill_already_checkin);

                checkInStatusView.setVisibility(View.VISIBLE);
                checkInStatusView.setBackgroundColor(Color.parseColor("#F5A623"));
                checkInStatusTextView.setVisibility(View.VISIBLE);
                // Same layout as a fresh check-in, but with the already-checked-in label and its
                // own banner color.
                checkInStatusTextView.setText((nameTextView.getText() + " " + Localization.getStringByName(getActivity(), "checkin_label_alreadychecked_in")).toUpperCase());
                // read the categories for the checked in id
                String catg = "";
                final List<TCObject> cators = DB.getListFromDb("registrantcategory", "registrantid", id);
                for (int i = 0; i < cators.size(); i++)
                {
                    if (!catg.equals(""))
                        catg += ", ";
                    catg += cators.get(i).get("name");

                }
                if (!StringUtil.isNullOREmpty(catg))
                {
                    registrantCategoryTextView.setVisibility(View.VISIBLE);
                    registrantCategoryTextView.setText(catg.toUpperCase());
                }
                checkOutImageView.setEnabled(true);
                checkOutImageView.setAlpha(1f);
                checkOutImageView.setImageResource(R.drawable.ic_checkout);
                break;
            case "RESULT_ALREADY_CHECK_OUT":

                break;
            case "RESULT_CHECK_OUT_SUCCESS":
                // A check-out dims the check-out icon instead, and later restores the check-in
                // icon.
                checkOutImageView.setEnabled(false);
                checkOutImageView.setAlpha(0.2f);
                checkOutImageView.setImageResource(R.drawable.ic_fill_checkout);

                checkInStatusView.setVisibility(View.VISIBLE);
                checkInStatusView.setBackgroundColor(Color.parseColor("#EC1C19"));
                checkInStatusTextView.setVisibility(View.VISIBLE);

                checkInStatusTextView.setText((nameTextView.getText() + " " + Localization.getStringByName(getActivity(), "checkin_label_checked_out")).toUpperCase());
                // read the categories for the checked out id
                String str = "";
                final List<TCObject> objs = DB.getListFromDb("registrantcategory", "registrantid", id);
                for (int i = 0; i < objs.size(); i++)
                {
                    if (!str.equals(""))
                        str += ", ";
                    str += objs.get(i).get("name");
                }
                if (!StringUtil.isNullOREmpty(str))
                {
                    registrantCategoryTextView.setVisibility(View.VISIBLE);
                    registrantCategoryTextView.setText(str.toUpperCase());
                }
                // Check-in is enabled again so the person can return.
                checkInImageView.setEnabled(true);
                checkInImageView.setAlpha(1f);
                checkInImageView.setImageResource(R.drawable.ic_checkin);
                break;
        }
    }


    @Nullable
    @Override
    public Object performTask(String key, Object param)
    {
        // param must be a TCObject, since it is cast before any check.
        final TCObject scanObj = (TCObject) param;
        // Only objects carrying a "scancode" are handled; anything else, or an unknown operation,
        // gives null.
        if (scanObj.has("scancode"))
        {
            final String operation = scanObj.get("operation");
            switch (operation)
            {
                case "OPERATION_CHECK_IN":
                    // The same scan object is returned after the operation; postTask reads its
                    // "result", "id" and "error" values.
                    performCheckInOperation(parenttype, parentid, scanObj);
                    return scanObj;
                case "OPERATION_CHECK_OUT":
                    performCheckOutOperation(parenttype, parentid, scanObj);
                    return scanObj;

            }
        }
        return null;
    }

    @Override
    public void postTask(String key, @Nullable Object param)
    {

        // A null result shows only the generic something-went-wrong toast.
        if (param == null)
        {
            Toast.makeText(getContext(), Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        } else
        {
            final TCObject obj = (TCObject) param;
            // A missing result counts as "RESULT_FAILED", so it goes to processFailed with the
            // object's "error" value.
            final String result = obj.get("result", "RESULT_FAILED");

            switch (result)
            {
                case "RESULT_CHECK_IN_SUCCESS":
                case "RESULT_ALREADY_CHECK_IN":
                case "RESULT_CHECK_OUT_SUCCESS":
                    // These three codes redraw the banner and icons, and the code is stored so
                    // that setResult can return it when back is pressed.
                    processCheckInResult(obj.get("id"), obj.get("result"));
                    operationResult = obj.get("result");
                    break;
                case "RESULT_ALREADY_CHECK_OUT":
                // Already-checked-out and queued results leave the screen unchanged.
                case "RESULT_ADDED_TO_QUEUE":
                    break;
                case "RESULT_ACCESS_DENIED":
                    processFailed(Localization.getStringByName(getContext(), "checkin_label_access_denied"));
                    break;
                case "RESULT_FAILED":
                    processFailed(obj.get("error"));
                    break;
                default:
                    Toast.makeText(getContext(), Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private void processFailed(String err)
    {
        // Shows the error panel with the message; onClick hides it again when the view with id
        // bt_close_error is clicked.
        errorView.setVisibility(View.VISIBLE);
        ((TextView) errorView.findViewById(R.id.error_msg)).setText(err);

    }

    @Override
    public void onClick(@NonNull View v)
    {
        // The icon views carry the registrant in their tag from onViewCreated. Both tags point to
        // one object, so each click overwrites its "operation" value before it is passed on.
        switch (v.getId())
        {
            case R.id.bt_close_error:
                errorView.setVisibility(View.GONE);
                break;
            case R.id.iv_check_in:
            {
                final TCObject registrant = (TCObject) v.getTag();
                registrant.vars.put("operation", "OPERATION_CHECK_IN");
                processCheckIn(registrant);
                break;
            }
            case R.id.iv_check_out:
            {
                final TCObject registrant = (TCObject) v.getTag();
                registrant.vars.put("operation", "OPERATION_CHECK_OUT");
                processCheckout(registrant);
                break;
            }

        }

    }


    /**
     * Adapter for the seating pager, with one page per seating row. Each page is inflated in
     * instantiateItem and removed in destroyItem. The page view is its own key, which is why
     * isViewFromObject compares the view itself.
     */
    public class ViewPagerSeatingAdapter extends PagerAdapter
    {

        private List<TCObject> tcObjectListSeats;
        private LayoutInflater layoutInflater;
        private int backgroundColor;
        private String seatingPlan, table, seat;

        public ViewPagerSeatingAdapter(Context context, List<TCObject> tcObjectsListSeats, int backColor)
        {
            backgroundColor = backColor;
            tcObjectListSeats = tcObjectsListSeats;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //localization
            seatingPlan = Localization.getStringByName(context, "checkin_label_seating_plan");
            table = Localization.getStringByName(context, "checkin_label_table");
            seat = Localization.getStringByName(context, "checkin_label_seat");

        }

        @Override
        public int getCount()
        {
            return tcObjectListSeats.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Inflated without attaching and then added explicitly, because a PagerAdapter must
            // put the page into the container itself.
            View itemView = layoutInflater.inflate(R.layout.layout_seating_check_in, container, false);
            //Initialize views

            itemView.setBackgroundColor(backgroundColor);

            TextView textViewSeatingAreaHeading = (TextView) itemView.findViewById(R.id.text_view_seating_area_heading);
            TextView textViewSeatingArea = (TextView) itemView.findViewById(R.id.text_view_seating_area);
            TextView textViewTableNameHeading = (TextView) itemView.findViewById(R.id.text_view_table_name_heading);
            TextView textViewTableName = (TextView) itemView.findViewById(R.id.text_view_table_name);
            TextView textViewSeatNameHeading = (TextView) itemView.findViewById(R.id.text_view_seat_name_heading);
            TextView textViewSeatName = (TextView) itemView.findViewById(R.id.text_view_seat_name);
            TextView textViewFoodHeading = (TextView) itemView.findViewById(R.id.text_view_food_heading);
            TextView textViewChoiceOfFood = (TextView) itemView.findViewById(R.id.text_view_choice_of_food);
            TextView textViewDieteryHeading = (TextView) itemView.findViewById(R.id.text_view_dietery_heading);
            TextView textViewDietery = (TextView) itemView.findViewById(R.id.text_view_dietery);
            //set seating plan name
            if (tcObjectListSeats.get(position).has("planname"))
            {
                textViewSeatingAreaHeading.setText(seatingPlan);
                textViewSeatingArea.setText(tcObjectListSeats.get(position).get("planname").toUpperCase());

            }
            //set table name
            if (tcObjectListSeats.get(position).has("tablename"))
            {
                // The table heading is the localized label followed by " / #"; the seat heading
                // below gets " #".
                textViewTableNameHeading.setText(table + " / #");
                textViewTableName.setText(tcObjectListSeats.get(position).get("tablename").toUpperCase());
            }
            //set seat name
            if (tcObjectListSeats.get(position).has("seatnumber"))
            {
                textViewSeatNameHeading.setText(seat + " #");
                textViewSeatName.setText(tcObjectListSeats.get(position).get("seatnumber").toUpperCase());
            }
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The key returned by instantiateItem is the page view, so it can be removed directly.
            container.removeView((View) object);
        }
    }
}

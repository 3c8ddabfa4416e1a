/*
 * Lets the user pick a date range and enter a remark for one room, then sends them to the server
 * to either set or cancel an out-of-order block, depending on the mode string passed in. The
 * constructor only stores its inputs. show() builds the dialog, fills the views and wires the
 * buttons, so it must run before any listener can fire. Each date is held twice: a text view in
 * yyyyMMdd form, which the submit handler sends, and a button label in yyyy-MM-dd form for
 * display. showDatePickerDialog always updates the two together. A successful reply asks the
 * owning OutOfOrderFragment to reload the room's blocks and then closes the dialog.
 */
package com.evsania.hhkm.app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hhkm.app.ControllerApplication;
import com.evsania.hhkm.app.R;
import com.evsania.hhkm.app.Util;
import com.evsania.hhkm.app.alert.GenericAlertDialog;
import com.evsania.hhkm.app.fragment.OutOfOrderFragment;
import com.evsania.hhkm.app.request.RequestController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCancelListener so that the dialog's cancel paths, the back key or a touch outside,
 * both enabled in show(), end in onCancel.
 */
public class OutOfOrderDialog implements DialogInterface.OnCancelListener {
    private Context mContext;
    private Dialog mDialog;
    private OutOfOrderFragment mOutOfOrderFragment;
    private static final String REQUEST_TAG = OutOfOrderDialog.class.getSimpleName();
    private TextView mTextViewRoomNo;
    private TextView mTextViewStart;
    private Button mButtonStart;
    private TextView mTextViewEnd;
    private Button mButtonEnd;
    private EditText mEditTextRemark;
    private Button mButtonCancel;
    private Button mButtonSubmit;

    private int mResId;
    private String mRoomNoSelected;
    private String mMode; // O : set out of order ; otherwise : cancel out of order
    /**
     * mYear, mMonth and mDay are refilled with today's date each time a picker opens. mMonth is
     * zero-based as Calendar returns it, which is the form DatePickerDialog expects.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    private View.OnClickListener btnCancelOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mDialog.dismiss();
        }
    };

    /**
     * Validates, builds and sends the request. The dialog closes only on a successful reply; after
     * a validation failure, a server refusal or a network error it stays open so the user can
     * correct the input and submit again.
     */
    private View.OnClickListener btnSubmitOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // a remark is required when setting out of order
            if ("O".equals(mMode)) {
                // Only mode "O" needs a remark. Empty text shows an alert and returns before any
                // request is built. Text made only of spaces is not empty here, so it passes.
                if (mEditTextRemark.getText().toString() == null || "".equals(mEditTextRemark.getText().toString())) {
                    new GenericAlertDialog().showAlert(mContext,
                            mContext.getResources().getString(R.string.title_set_out_of_order),
                            mContext.getResources().getString(R.string.msg_remark_must_keyin));
                    return;
                }
            }

            // The server reads the operation name from the "action" entry and its arguments from
            // "params", which is a JSON object serialized into a single string.
            Map<String, String> mParams = new HashMap<String, String>();
            mParams.put("action", "HHKMD020_SetOutOfOrder");
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                jsonObject.put("mode", mMode);
                jsonObject.put("roomNo", mRoomNoSelected);
                // Sends the yyyyMMdd form held by the text views, not the dashed button label. The
                // client does not compare start with end.
                jsonObject.put("start", mTextViewStart.getText().toString());
                jsonObject.put("end", mTextViewEnd.getText().toString());
                jsonObject.put("remark", mEditTextRemark.getText().toString());

                mParams.put("params", jsonObject.toString());

                RequestController.getmInstance().makeStringRequest(
                        view.getContext(),
                        new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    boolean success = jsonObject.getBoolean("success");

                                    // On success the fragment reloads the blocks for the same room
                                    // before the dialog closes, so its list shows the change.
                                    if (success) {
                                        Toast.makeText(mContext,
                                                mContext.getResources().getString(R.string.msg_submit_successfully), Toast.LENGTH_SHORT).show();
                                        mOutOfOrderFragment.loadRoomBlock(mRoomNoSelected);
                                        mDialog.dismiss();

                                    } else {
                                        // A reply with success false is read for "msg". If that
                                        // key is missing, getString throws and the JSON-exception
                                        // alert shows instead.
                                        String msg = jsonObject.getString("msg");
                                        new GenericAlertDialog().showAlert(mContext,
                                                mContext.getResources().getString(R.string.title_set_out_of_order),
                                                mContext.getResources().getString(R.string.msg_set_out_of_order_failed) + " " + msg);
                                    }
                                } catch (JSONException e) {
                                    new GenericAlertDialog().showAlert(mContext,
                                            mContext.getResources().getString(R.string.title_set_out_of_order),
                                            mContext.getResources().getString(R.string.msg_json_exception));
                                }
                            }
                        },
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // error
                                Log.e(REQUEST_TAG, error.getMessage(), error);
                                // The Volley message is appended straight after the localized
                                // text; if getMessage() returns null, Java string concatenation
                                // prints "null".
                                new GenericAlertDialog().showAlert(mContext,
                                        mContext.getResources().getString(R.string.title_set_out_of_order),
                                        mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                            }
                        },
                        mParams, REQUEST_TAG);

            } catch (JSONException e) {
                new GenericAlertDialog().showAlert(mContext,
                        mContext.getResources().getString(R.string.title_set_out_of_order),
                        mContext.getResources().getString(R.string.msg_json_exception));
            }


        }
    };

    /**
     * Stores the inputs only. Mode "O" sets out of order and any other value cancels it; the mode
     * decides both the title and whether a remark is required.
     */
    public OutOfOrderDialog(OutOfOrderFragment outOfOrderFragment, Context context, String roomNoSelected, String mode) {
        mOutOfOrderFragment = outOfOrderFragment;
        mContext = context;
        mRoomNoSelected = roomNoSelected;
        mMode = mode;
    }

    /**
     * Returns this so a caller can construct and show the dialog in one expression.
     */
    public OutOfOrderDialog show() {
        mDialog = new Dialog(mContext, R.style.DialogStandard);
        mDialog.setContentView(R.layout.dialog_out_of_order);
        // Stretches the window to full width while its height follows the content.
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Touching the dialog's root layout hides the soft keyboard. Returning false leaves the
        // touch unconsumed, so the views beneath still receive it.
        mDialog.findViewById(R.id.line_out_of_order).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideSoftKeyboard(v);
                return false;
            }
        });

        if ("O".equals(mMode)) {
            mDialog.setTitle(R.string.title_set_out_of_order);
        } else {
            mDialog.setTitle(R.string.title_cancel_out_of_order);
        }

        // Back key and outside touches cancel the dialog, which routes through onCancel below.
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);

        // Both fields start at today, formatted twice from the same instant. For one day the text
        // views get eight digits with no separators while the buttons get the dashed form.
        Calendar c = Calendar.getInstance();
        String initFormatDate = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        String initJsonDate = new SimpleDateFormat("yyyyMMdd").format(c.getTime());

        mTextViewRoomNo = (TextView) mDialog.findViewById(R.id.txt_room_no);
        mTextViewRoomNo.setText(mRoomNoSelected);

        mTextViewStart = (TextView) mDialog.findViewById(R.id.txt_start);
        mTextViewStart.setText(initJsonDate);
        mButtonStart = (Button) mDialog.findViewById(R.id.btn_start);
        mButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button edits only its own text-view and label pair, so picking a start date
                // never touches the end fields.
                showDatePickerDialog(mTextViewStart, mButtonStart);
            }
        });
        mButtonStart.setText(initFormatDate);

        mTextViewEnd = (TextView) mDialog.findViewById(R.id.txt_end);
        mTextViewEnd.setText(initJsonDate);
        mButtonEnd = (Button) mDialog.findViewById(R.id.btn_end);
        mButtonEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(mTextViewEnd, mButtonEnd);
            }
        });
        mButtonEnd.setText(initFormatDate);

        mEditTextRemark = (EditText) mDialog.findViewById(R.id.edt_remark);

        mButtonCancel = (Button) mDialog.findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(btnCancelOnClick);

        mButtonSubmit = (Button) mDialog.findViewById(R.id.btn_submit);
        mButtonSubmit.setOnClickListener(btnSubmitOnClick);

        mDialog.setOnCancelListener(this);
        mDialog.show();


        return this;
    }

    /**
     * Dismisses without sending any request.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        mDialog.dismiss();
    }

    /**
     * Opens a picker preset to today every time, not to the date already chosen for that field. On
     * confirmation it overwrites both the given text view and the button label.
     */
    public void showDatePickerDialog(final TextView textView, final Button button) {
        // Use the current date as the default date in the picker
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar resultCalendar = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar.MONTH, so it passes straight to set(). A
                // March pick arrives as 2 and formats as 03.
                resultCalendar.set(year, monthOfYear, dayOfMonth);
                String resultJsonDate = new SimpleDateFormat("yyyyMMdd").format(resultCalendar.getTime());
                String resultFormatDate = new SimpleDateFormat("yyyy-MM-dd").format(resultCalendar.getTime());
                textView.setText(resultJsonDate);
                button.setText(resultFormatDate);
            }
        }, mYear, mMonth, mDay);

        datePickerDialog.show();
    }
}

package com.evsania.hhkm.app.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.evsania.hhkm.app.Configuration;

import java.util.Map;

/**
 * A form POST of the params map to the web service. It keeps what it was made with, so
 * RequestController can send it again behind a re-login or a new form session.
 */
public class GenericStringRequest extends StringRequest {
    private final Context mContext;
    private final Response.Listener<String> mListener;
    private final Map<String, String> mParams;

    public GenericStringRequest(Context context, Response.Listener<String> listener,
            Response.ErrorListener errorListener, Map<String, String> params, String requestTag) {
        super(Configuration.REQUEST_METHOD, Configuration.WEB_SERVICE_URL, listener, errorListener);
        mContext = context;
        mListener = listener;
        mParams = params;
        setTag(requestTag);
    }

    public Context getContext() {
        return mContext;
    }

    public Response.Listener<String> getListener() {
        return mListener;
    }

    @Override
    public Map<String, String> getParams() {
        return mParams;
    }

    public String getRequestTag() {
        return (String) getTag();
    }
}

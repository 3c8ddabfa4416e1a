/*
 * Sends the app's HTTP calls through Volley one at a time and recovers from a lost server session
 * before a failed call is retried. Callers queue a GenericStringRequest with makeStringRequest.
 * transceive sends the head of the shared static queue with this object as its Volley listener.
 * onResponse or onErrorResponse then pass the result to the head's own listeners, remove the head
 * and send the next one. On status 440 a checkpwd login request, and on 421 a createFormSession
 * request, is pushed in front of the failed request, which stays queued and is sent again
 * afterwards; the tabkey, user info and environment these steps read and write live in
 * ControllerApplication, and an optional Handler.Callback hears when the queue drains.
 */
package com.evsania.hhkm.app.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hhkm.app.Configuration;
import com.evsania.hhkm.app.ControllerApplication;
import com.evsania.hhkm.app.R;
import com.evsania.hhkm.app.Util;
import com.evsania.hhkm.app.alert.GenericAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton whose static queue and listener fields are shared by all callers. It is also the
 * Volley listener of every request it sends, which is how each completion comes back here to move
 * the queue on.
 */
public class RequestController implements Response.ErrorListener,Response.Listener<String> {
    private static int mCount = 0;
    private static RequestController mInstance;
    /**
     * Pending requests in send order. While the queue is not empty, its head is the request in
     * flight and stays there until its completion is handled. That is why callbacks can read
     * mSyncRequests.getFirst() to reach that request's Context. Created only by getmInstance.
     */
    private static LinkedList<GenericStringRequest> mSyncRequests;
    // Updated on setting new volley request
    private static Response.Listener<String> mListener;
    /**
     * Paired with mListener, this holds the head's error listener, copied by transceive. One pair
     * is enough because only one request is in flight, and each new head overwrites it.
     * onErrorResponse calls it only for HTTP statuses other than 440, 421, 403 and 404.
     */
    private static Response.ErrorListener mErrorListener;
    // Updated on setting new callback
    private static Handler.Callback mCallback;
    
    // request tag
    private static final String REQUEST_TAG = RequestController.class.getSimpleName();
    
    private static Date mDateStart;
    private static Date mDateEnd;
    
    /**
     * Creates the instance and the queue together on the first call, so the queue exists only
     * after this has run once. The method is synchronized so two threads cannot both create them.
     */
    public static synchronized RequestController getmInstance(){
        if(mInstance == null){
        	mInstance = new RequestController();
            mSyncRequests = new LinkedList<GenericStringRequest>();
        }
        
        return mInstance;
    }
    
    // Copy of the params with the password hidden, for logging
    private static String paramsForLog(Map<String, String> params) {
        // Copying keeps the caller's map unchanged, so the real password is still sent while only
        // the log is masked; e.g. {id=u1, pwd=abc} is logged as {id=u1, pwd=***}, in HashMap
        // order.
        Map<String, String> loggedParams = new HashMap<String, String>(params);
        if (loggedParams.containsKey("pwd")) {
            loggedParams.put("pwd", "***");
        }
        return loggedParams.toString();
    }
    
    /**
     * Queues a request, and sends it at once only when the queue was empty before it (size is now
     * 1). Otherwise it waits until the requests ahead of it complete and continueIfPossible
     * reaches it. The listeners given here run later, from onResponse or onErrorResponse, while
     * this request is still the head.
     */
    public void makeStringRequest(Context context,Response.Listener<String> listener, 
	        Response.ErrorListener errorListener, Map<String, String> params, String requestTag) {
		
		// attach the session tabkey unless this is a login request
		if (ControllerApplication.getInstance().getTabkey() != null 
		        && !"".equals(ControllerApplication.getInstance().getTabkey())
				&& params.get("xctl") != "checkpwd") {
			// The caller's params map is changed in place. transceive attaches the stored tabkey
			// again at send time, so a new non-empty tabkey stored while this request waited
			// replaces this one.
			params.put("tabkey", ControllerApplication.getInstance().getTabkey());
		}
		
		Log.d("RequestController", "makeStringRequest params : " + paramsForLog(params));
		
		// added a new request to mSyncRequests
		GenericStringRequest stringRequest;
		// The queued object only carries context, listeners, params and tag; transceive builds a
		// separate GenericStringRequest for Volley from it.
		stringRequest = new GenericStringRequest(context, listener, errorListener, params, requestTag);
		mSyncRequests.add(stringRequest);
		
		if(mSyncRequests.size()==1){
		    transceive();
		}
    }
    
    /**
     * Queues a createFormSession request built from the stored environment and stores the returned
     * tabkey on success. If country, location or carrier is null or empty, nothing is queued and
     * no alert is shown.
     */
    public void createFormSession(Context context) throws JSONException{
        Log.d(REQUEST_TAG, "Start createFormSession.");
        
        Map<String ,String> formSessionKeyMap;
        formSessionKeyMap = ControllerApplication.getInstance().getEnvironment();
        
        String country = formSessionKeyMap.get("country");
        String location = formSessionKeyMap.get("location");
        String carrier = formSessionKeyMap.get("carrier");
        
        if(country != null && !"".equals(country)
                && location != null && !"".equals(location)
                && carrier != null && !"".equals(carrier)){
            Log.d(REQUEST_TAG, "CreateFormSession check not null.");
            Map<String ,String> params = new HashMap<String ,String>();
    		params.put("xctl", "createFormSession");
    		// env joins the three values with hyphens; e.g. country A, location B and carrier C
    		// give A-B-C.
    		params.put("env", country +"-"+ location +"-"+ carrier);
    		params.put("appId", "HHKMD010");
    		
    		getmInstance().makeStringRequest(context, 
    		        new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {    
                                Log.d(REQUEST_TAG, response);
                                JSONObject jsonObject = new JSONObject(response);
                                String tabkey = jsonObject.getString("tabkey");
                                // Later requests pick this up, because transceive adds the stored
                                // tabkey to each request it sends.
                                ControllerApplication.getInstance().setTabkey(tabkey);
                            } catch (JSONException e) {
                                // This listener runs from onResponse before
                                // removeCompletedRequest, so getFirst() is still this request and
                                // the alert uses its Context. A reply without a tabkey field ends
                                // here and leaves the stored tabkey unchanged.
                                new GenericAlertDialog().showAlert(mSyncRequests.getFirst().getContext(),
                                        mSyncRequests.getFirst().getContext().getResources().getString(R.string.title_fragment_login), 
                                        mSyncRequests.getFirst().getContext().getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    }, 
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            
                            // Reached only through the default branch of onErrorResponse, which
                            // calls the head's listener before removing it. That default branch
                            // covers statuses other than 440, 421, 403 and 404 that came with a
                            // response.
                            new GenericAlertDialog().showAlert(mSyncRequests.getFirst().getContext(), 
                                    mSyncRequests.getFirst().getContext().getResources().getString(R.string.title_fragment_login),
                                    mSyncRequests.getFirst().getContext().getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    }, 
                    params,
                    REQUEST_TAG
            );
        }
    }
    
    /**
     * Recovery for status 421, called from onErrorResponse while the failed request is the head.
     * It builds the same createFormSession request as createFormSession, but puts it at the front
     * of the queue instead of the back.
     */
    public void createFormSessionTimeout(Context context){
		Log.d(REQUEST_TAG, "Start createFormSessionTimeout.");

		Map<String, String> formSessionKeyMap;
		formSessionKeyMap = ControllerApplication.getInstance().getEnvironment();

		String country = formSessionKeyMap.get("country");
		String location = formSessionKeyMap.get("location");
		String carrier = formSessionKeyMap.get("carrier");

		// Country, location and carrier must all be non-null and non-empty; otherwise no session
		// can be opened, so the request that got 421 is dropped and the queue moves on.
		if (country != null && !"".equals(country) && location != null
				&& !"".equals(location) && carrier != null
				&& !"".equals(carrier)) {
			Log.d(REQUEST_TAG, "CreateFormSessionTimeout check not null." + country + "-"
					+ location + "-" + carrier);
			Map<String, String> params = new HashMap<String, String>();
			params.put("xctl", "createFormSession");
			params.put("env", country + "-" + location + "-" + carrier);
			params.put("appId", "HHKMD010");
			
			// created a new request to mSyncRequests
			GenericStringRequest createFormSessionRequest;
			// This request is not sent through makeStringRequest, which appends to the back and
			// only sends when the queue was empty. Here the session request has to go ahead of the
			// failed one.
			createFormSessionRequest = new GenericStringRequest(
					context,
					// listener
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								Log.d(REQUEST_TAG, response);
								JSONObject jsonObject = new JSONObject(response);
								String tabkey = jsonObject.getString("tabkey");
								Log.d(REQUEST_TAG, "CreateFormSessionTimeout check not null. tabkey="
										+ tabkey);
								ControllerApplication.getInstance().setTabkey(
										tabkey);
							} catch (JSONException e) {
								// As in createFormSession, getFirst() here is this session
								// request, whose Context is the failed request's Context passed in
								// from onErrorResponse.
								new GenericAlertDialog()
										.showAlert(
												mSyncRequests.getFirst()
														.getContext(),
												mSyncRequests
														.getFirst()
														.getContext()
														.getResources()
														.getString(
																R.string.title_fragment_login),
												mSyncRequests
														.getFirst()
														.getContext()
														.getResources()
														.getString(
																R.string.msg_json_exception));
							}
						}
					},
					// errorListener
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(REQUEST_TAG, "CreateFormSessionTimeout check not null error");
							Log.e(REQUEST_TAG, error.getMessage(), error);

							// Called only for statuses outside 440, 421, 403 and 404. The session
							// request is then removed, and the failed request behind it is sent
							// again with no new tabkey stored.
							new GenericAlertDialog()
									.showAlert(
											mSyncRequests.getFirst()
													.getContext(),
											mSyncRequests
													.getFirst()
													.getContext()
													.getResources()
													.getString(
															R.string.title_fragment_login),
											mSyncRequests
													.getFirst()
													.getContext()
													.getResources()
													.getString(
															R.string.msg_response_error)
													+ error.getMessage());
						}

					},
					// Map<String ,String> params
					params,
					// tag
					REQUEST_TAG);
			// run first transaction
			mSyncRequests.addFirst(createFormSessionRequest);
			// Sends the session request now. The failed request sits second and is resent with the
			// new tabkey once this one completes and is removed. A further 421 on the session
			// request pushes another session request in front in the same way.
			continueIfPossible();
		} else {
			// The head removed here is the request that got 421.
			removeCompletedRequest();
			continueIfPossible();
		}
	}
    
    /**
     * Queues an HUIMD010_SetMacAddress call. A success=false reply or an unparsable reply is shown
     * in an alert, and a successful reply needs no further action.
     */
    public void setMacAddress(final Context context) throws JSONException{
        Map<String,String> paramsMacAddress = new HashMap<String,String>();
        paramsMacAddress.put("action", "HUIMD010_SetMacAddress" );
        
        JSONObject jsonObjectMacAddress = new JSONObject();
        jsonObjectMacAddress.put("compCode", ControllerApplication.getInstance().getCompCode() );
        jsonObjectMacAddress.put("appCode", "com.evsania.hhkm.app" );
        jsonObjectMacAddress.put("macAddress", ControllerApplication.getInstance().getMacAddress() );
        jsonObjectMacAddress.put("loginId", ControllerApplication.getInstance().getLoginId() );
        jsonObjectMacAddress.put("versionCode", Configuration.VERSION_CODE );
        jsonObjectMacAddress.put("versionName", Configuration.VERSION_NAME );
        jsonObjectMacAddress.put("ipAddress", Util.getIpAddress(true) );
        
        // The server receives these fields as one JSON text in the single params entry of the map,
        // not as separate entries.
        paramsMacAddress.put("params", jsonObjectMacAddress.toString());

        getmInstance().makeStringRequest(context, 
                // listener 
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getBoolean throws when success is missing, which lands in the JSON
                            // alert below.
                            boolean success = jsonObject.getBoolean("success");
                            
                            if(!success){
                                String msg = jsonObject.getString("msg");
                                
                                // These alerts use the captured context rather than the queue
                                // head, so they do not depend on what the queue holds when the
                                // listener runs.
                                new GenericAlertDialog().showAlert(context, 
                                        context.getString(R.string.title_set_mac_address),
                                        context.getResources().getString(R.string.msg_set_mac_address_failed) + " " + msg);
                            }
                        } catch (JSONException e) {
                            new GenericAlertDialog().showAlert(context, 
                                    context.getResources().getString(R.string.title_set_mac_address), 
                                    context.getResources().getString(R.string.msg_json_exception));
                        }
                    }
                }, 
                // errorListener 
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(REQUEST_TAG, error.getMessage(), error);
                        
                        new GenericAlertDialog().showAlert(context, 
                                context.getResources().getString(R.string.title_set_mac_address), 
                                context.getResources().getString(R.string.msg_response_error)+ error.getMessage());
                    }
                }, 
                // Map<String ,String> params
                paramsMacAddress, 
                // tag
                REQUEST_TAG);
    }
    
    /**
     * Queues HUIMD010_GetAuthorizedAction for system HHKM. On success it stores the rows in
     * ControllerApplication as maps with keys actPgmId and actName.
     */
    public void getAuthorizedAction(final Context context) throws JSONException{
        Map<String,String> params = new HashMap<String,String>();
        params.put("action", "HUIMD010_GetAuthorizedAction" );
        
        JSONObject jsonObjectParams = new JSONObject();
        jsonObjectParams.put("sysId", "HHKM" );
        
        params.put("params", jsonObjectParams.toString());

        getmInstance().makeStringRequest(context, 
                // listener 
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("success");
                            
                            if(success){
                                JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                List<Map<String,String>> actionList = new ArrayList<Map<String, String>>();
                                // If any row lacks actPgmId or actName, getString throws, the
                                // catch shows the JSON alert and no list is stored, so the
                                // previous list stays. An empty rows array stores an empty list.
                                for (int i=0; i<jsonArray.length(); i++) {              
                                    JSONObject jsonObjectAction = jsonArray.getJSONObject(i);
                                    Map<String,String> actionMap = new HashMap<String,String>();
                                    actionMap.put("actPgmId", jsonObjectAction.getString("actPgmId"));
                                    actionMap.put("actName", jsonObjectAction.getString("actName"));
                                    actionList.add(actionMap);
                                }
                                ControllerApplication.getInstance().setAuthorizedAction(actionList);
                            }else{
                                String msg = jsonObject.getString("msg");
                                
                                new GenericAlertDialog().showAlert(context, 
                                        context.getString(R.string.title_get_authorized_action),
                                        context.getResources().getString(R.string.msg_get_authorized_action_failed) + " " + msg);
                            }
                        } catch (JSONException e) {
                            new GenericAlertDialog().showAlert(context, 
                                    context.getResources().getString(R.string.title_get_authorized_action), 
                                    context.getResources().getString(R.string.msg_json_exception));
                        }
                    }
                }, 
                // errorListener 
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(REQUEST_TAG, error.getMessage(), error);
                        
                        new GenericAlertDialog().showAlert(context, 
                                context.getResources().getString(R.string.title_get_authorized_action), 
                                context.getResources().getString(R.string.msg_response_error)+ error.getMessage());
                    }
                }, 
                // Map<String ,String> params
                params, 
                // tag
                REQUEST_TAG);
        
    }
    
    /**
     * Same flow as getAuthorizedAction, except the server names the fields menuContent and
     * menuDescription, and they are stored under pgmId and pgmName.
     */
    public void getAuthorizedPgm(final Context context) throws JSONException{
        Map<String,String> params = new HashMap<String,String>();
        params.put("action", "HUIMD010_GetAuthorizedPgm" );
        
        JSONObject jsonObjectParams = new JSONObject();
        jsonObjectParams.put("sysId", "HHKM" );
        
        params.put("params", jsonObjectParams.toString());

        getmInstance().makeStringRequest(context, 
                // listener 
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("success");
                            
                            if(success){
                                JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                List<Map<String,String>> pgmList = new ArrayList<Map<String, String>>();
                                for (int i=0; i<jsonArray.length(); i++) {              
                                    JSONObject jsonObjectPgm = jsonArray.getJSONObject(i);
                                    Map<String,String> pgmMap = new HashMap<String,String>();
                                    pgmMap.put("pgmId", jsonObjectPgm.getString("menuContent"));
                                    pgmMap.put("pgmName", jsonObjectPgm.getString("menuDescription"));
                                    pgmList.add(pgmMap);
                                }
                                // Reached only after every row has converted, so a bad row leaves
                                // the earlier list in place.
                                ControllerApplication.getInstance().setAuthorizedPgm(pgmList);
                            }else{
                                String msg = jsonObject.getString("msg");
                                
                                new GenericAlertDialog().showAlert(context, 
                                        context.getString(R.string.title_get_authorized_pgm),
                                        context.getResources().getString(R.string.msg_get_authorized_pgm_failed) + " " + msg);
                            }
                        } catch (JSONException e) {
                            new GenericAlertDialog().showAlert(context, 
                                    context.getResources().getString(R.string.title_get_authorized_pgm), 
                                    context.getResources().getString(R.string.msg_json_exception));
                        }
                    }
                }, 
                // errorListener 
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(REQUEST_TAG, error.getMessage(), error);
                        
                        new GenericAlertDialog().showAlert(context, 
                                context.getResources().getString(R.string.title_get_authorized_pgm), 
                                context.getResources().getString(R.string.msg_response_error)+ error.getMessage());
                    }
                }, 
                // Map<String ,String> params
                params, 
                // tag
                REQUEST_TAG);
        
    }
    
    /**
     * Volley calls this for the request sent by transceive. The head's listener runs first, while
     * the head is still queued, so listeners that read getFirst() see their own request and the
     * 440 login listener can drop the entry at index 1. Only then is the head removed and the next
     * request sent.
     */
    @Override
    public synchronized void onResponse(String response) {
        mListener.onResponse(response);
        
        // removed complete request in mSyncRequests
        removeCompletedRequest();
        
        // transceive again
        continueIfPossible();
    }
    
    /**
     * Routes a failure of the head by HTTP status. 440 and 421 start recovery and keep the failed
     * request queued; 403 and 404 show fixed alerts; other statuses go to the head's own error
     * listener. A failure with no network response shows the no-connection alert, and in these
     * last three cases the head is removed and the queue moves on.
     */
    @Override
    public synchronized void onErrorResponse(final VolleyError error) {
        if(error.networkResponse != null){
            int statusCode = error.networkResponse.statusCode;
            
            // Neither 440 (with a user logged in) nor 421 (with an environment) removes the head
            // here. A login or session request is pushed in front of it, and the failed request
            // stays queued, so it is sent again once that request finishes.
            if(statusCode == 440){// timedout
            	
                // The password stored under permission is reused for the login and copied back
                // into the rebuilt user info. It is final because the anonymous listener below
                // captures it.
                Map<String, String> userInfoMap = ControllerApplication.getInstance().getUserInfo();
                String loginId = userInfoMap.get("login");
                final String pwd = userInfoMap.get("permission");
                
                // don't create a login request for the "?" loginId
                if(!"?".equals(loginId)){
                
	                Map<String ,String> params = new HashMap<String, String>();
	                params.put("xctl", "checkpwd");
	                params.put("id", loginId);
	                params.put("pwd", pwd);
	                params.put("macAddress", ControllerApplication.getInstance().getMacAddress());
	                
	                // created a new request to mSyncRequests
	                GenericStringRequest loginRequest;
	                // The login request takes the failed request's Context, so its alerts use the
	                // same Context the failed call was made with.
	                loginRequest = new GenericStringRequest(mSyncRequests.getFirst().getContext(), 
	                        // listener
	                        new Response.Listener<String>() {
	    
	                        @Override
	                        public void onResponse(String response) {
	                            try {
	                                JSONObject jsonObject = new JSONObject(response);
	                                boolean success = jsonObject.getBoolean("success");
	                                if (success) {
	                                	
	                                    String loginId = jsonObject.getString("loginId");
	                                    String userName = jsonObject.getString("userName");
	                                    String company = jsonObject.getString("company");
	                                    String department = jsonObject.getString("department");
	                                    String division = jsonObject.getString("division");
	                                    String section1 = jsonObject.getString("section1");
	                                    String section2 = jsonObject.getString("section2");
	                                    
	                                    String country = jsonObject.getString("country");
	                                    String location = jsonObject.getString("location");
	                                    String carrier = jsonObject.getString("carrier");
	                                    String compCode = jsonObject.getString("compCode");
	                                    
	                                    Map<String ,String> userInfoMap = new HashMap<String, String>();
	                                    userInfoMap.put("login", loginId);
	                                    userInfoMap.put("permission", pwd);
	                                    userInfoMap.put("userName", userName);
	                                    userInfoMap.put("company", company);
	                                    userInfoMap.put("department", department);
	                                    userInfoMap.put("division", division);
	                                    userInfoMap.put("section1", section1);
	                                    userInfoMap.put("section2", section2);
	                                    ControllerApplication.getInstance().setUserInfo(userInfoMap);
	                                    
	                                    // After this block the tabkey is cleared, so transceive
	                                    // attaches no new tabkey until a session stores one. A 421
	                                    // on the resent request then leads to
	                                    // createFormSessionTimeout, which uses this environment.
	                                    Map<String ,String> formSessionKeyMap;
	                                    formSessionKeyMap = ControllerApplication.getInstance().getEnvironment();
	                                    
	                                    // An empty environment is filled from the login reply;
	                                    // e.g. country A, location B, carrier C and compCode D are
	                                    // stored under those four keys. An existing environment is
	                                    // kept even if the reply differs.
	                                    if(formSessionKeyMap.size()==0){
	                                    	// no environment yet: take it from the login response
	                                    	Log.d(REQUEST_TAG, "440 timeout 沒有環境使用重新登入取得的環境 : "+ 
	                                    			country + "-" + 
		                                    		location + "-" +
		                                    		carrier + "-" +
		                                    		compCode
		                                    		);
	                                    	formSessionKeyMap = new HashMap<String ,String>();
	                                    	formSessionKeyMap.put("country", country);
	                                    	formSessionKeyMap.put("location", location);
	                                    	formSessionKeyMap.put("carrier", carrier);
	                                    	formSessionKeyMap.put("compCode", compCode);
	            
	                                    	ControllerApplication.getInstance().setEnvironment(formSessionKeyMap);
	                                    }else{
	    	                                // keep the environment already set
	                                    	Log.d(REQUEST_TAG, "440 timeout 使用之前最後(變更過或沒變更過)的環境 : "+ 
		                                    		formSessionKeyMap.get("country") + "-" + 
		                                    		formSessionKeyMap.get("location") + "-" +
		                                    		formSessionKeyMap.get("carrier") + "-" +
		                                    		formSessionKeyMap.get("compCode") 
		                                    		);
	                                    }
	                                    // clear tabkey
	                                    ControllerApplication.getInstance().setTabkey("");
	                                    
	                                } else {
	                                    // success=false means the server refused the stored
	                                    // credentials; msg is shown after the login-failed text.
	                                    String msg = jsonObject.getString("msg");
	                                    
	                                    new GenericAlertDialog()
	                                            .showAlert(
	                                                    mSyncRequests.getFirst().getContext(),
	                                                    mSyncRequests.getFirst().getContext().getResources().getString(
	                                                            R.string.title_fragment_login),
	                                                    mSyncRequests.getFirst().getContext().getResources().getString(
	                                                            R.string.msg_login_failed)
	                                                            + " " + msg);
	                                    // The stored password is refused: the request that got 440
	                                    // (behind this login) is dropped, so it is not resent.
	                                    mSyncRequests.remove(1);
	                                }
	                            } catch (JSONException e) {
	                                // A malformed reply leaves user info, environment and tabkey
	                                // as they were. It also keeps the failed request queued, so
	                                // that request is sent again once the login is removed.
	                                new GenericAlertDialog().showAlert(
	                                                mSyncRequests.getFirst().getContext(),
	                                                mSyncRequests.getFirst().getContext().getResources().getString(
	                                                        R.string.title_fragment_login),
	                                                mSyncRequests.getFirst().getContext().getResources().getString(
	                                                        R.string.msg_json_exception));
	                            }
	                        }
	                    },
	                    // errorListener
	                    new Response.ErrorListener() {
	
	                        @Override
	                        public void onErrorResponse(VolleyError error) {
	                            // Reached only through the default branch of onErrorResponse. The
	                            // login request is then removed, and the failed request behind it
	                            // is sent again unchanged.
	                            Log.e(REQUEST_TAG, error.getMessage(), error);
	                            
	                            new GenericAlertDialog()
	                                    .showAlert(
	                                            mSyncRequests.getFirst().getContext(),
	                                            mSyncRequests.getFirst().getContext().getResources().getString(
	                                                    R.string.title_fragment_login),
	                                            mSyncRequests.getFirst().getContext().getResources().getString(
	                                                    R.string.msg_response_error)
	                                                    + error.getMessage());
	                        }
	    
	                    }, 
	                    // Map<String ,String> params
	                    params, 
	                    // tag
	                    REQUEST_TAG);
	                // run first transaction
	                mSyncRequests.addFirst(loginRequest);
	                // Sends the login request now. When it completes and is removed, the request
	                // that got 440 is the head again and is resent, unless the login was refused.
	                continueIfPossible();
                } else {
                    // With nobody logged in (a logout after the session expired) there is no
                    // re-login: the request is dropped and the queue moves on.
                    removeCompletedRequest();
                    // The queue may hold more requests behind the dropped one; this sends the
                    // next, or fires the callback if none remain.
                    continueIfPossible();
                }
            }else if(statusCode == 421){
                // createFormSessionTimeout
                createFormSessionTimeout(mSyncRequests.getFirst().getContext());
            }else{
            	
            	// 403 and 404 skip the head's error listener, so its caller gets no error callback
            	// for them.
            	if (statusCode == 403) {
                    new GenericAlertDialog().showAlert(mSyncRequests.getFirst().getContext(), 
                            mSyncRequests.getFirst().getContext().getResources().getString(R.string.title_forbidden), 
                            mSyncRequests.getFirst().getContext().getResources().getString(R.string.msg_no_authorization));
                } else if (statusCode == 404) {
                    new GenericAlertDialog().showAlert(mSyncRequests.getFirst().getContext(), 
                            mSyncRequests.getFirst().getContext().getResources().getString(R.string.title_page_not_found), 
                            mSyncRequests.getFirst().getContext().getResources().getString(R.string.msg_page_not_found));
                } else {
                    // All other HTTP statuses go to the head's own listener while it is still the
                    // head, so that listener can still reach its Context through getFirst().
                    mErrorListener.onErrorResponse(error);
                }
                
                // removed complete request in mSyncRequests
                removeCompletedRequest();
                
                // run first transaction
                continueIfPossible();
            }
        }else{
            // networkResponse is null when Volley got no HTTP response at all, such as on a
            // connection failure or timeout. The head's error listener is not called in this case.
            new GenericAlertDialog().showAlert(mSyncRequests.getFirst().getContext(), 
                    mSyncRequests.getFirst().getContext().getResources().getString(R.string.title_no_internet_connection), 
                    mSyncRequests.getFirst().getContext().getResources().getString(R.string.msg_no_internet_connection));
            
            // removed complete request in mSyncRequests
            removeCompletedRequest();
            
            // run first transaction
            continueIfPossible();
        }
        
    }
    
    // record callback
    private synchronized void transceive(){
        // the first request
        GenericStringRequest request = mSyncRequests.getFirst();
        
        // Requires a non-empty queue, since getFirst throws NoSuchElementException on an empty
        // LinkedList. The head's listeners are saved because the request handed to Volley gets
        // this object as its listeners, and onResponse and onErrorResponse forward to the saved
        // ones.
        mListener = request.getListener();
        mErrorListener = request.getErrorListener();
        
		// attach the session tabkey unless this is a login request
		Map<String ,String> params = request.getParams();
		
        // When the stored tabkey is null or empty nothing is put, and any tabkey the params
        // already carry from makeStringRequest stays.
        if (ControllerApplication.getInstance().getTabkey()
    			!= null
    			&& !"".equals(ControllerApplication.getInstance()
    			.getTabkey()) && params.get("xctl") != "checkpwd") {
    		params.put("tabkey", ControllerApplication.getInstance()
    		.getTabkey());
    	}
        
        Log.d("RequestController", 
        		"transceive params : *" + paramsForLog(params)
        		);
        
        GenericStringRequest genericStringRequest;
        
        // A new Volley request is built for each send, so a head resent after 440 or 421 recovery
        // goes out as a fresh request with the current params.
        genericStringRequest = new GenericStringRequest(request.getContext(), 
                this, 
                this, 
                // request params
                params,
                // request tag
                request.getRequestTag());
        
        // Volley runs the request asynchronously. This returns at once, and the result arrives
        // later in onResponse or onErrorResponse.
        SingletonRequestQueue.getInstance(
                request.getContext()
                ).addToRequestQueue(genericStringRequest);        
    }
    
    /**
     * Drops the head, whose completion was just handled. removeFirst throws on an empty queue, so
     * callers use this only while a head exists.
     */
    private synchronized void removeCompletedRequest() {
    	mSyncRequests.removeFirst();
    }
    
    /**
     * Sends the next head, or, once the queue has drained, tells the callback with a Message whose
     * what is 1. This runs only after a completion or recovery step, so the callback never fires
     * for a queue that was never used.
     */
    private synchronized void continueIfPossible() {
    	if(mSyncRequests.size() > 0) {
            transceive();
        } else if(isOnCallback()) {
            // Message.obtain(null, 1) has no target Handler; the callback is called directly, on
            // whatever thread delivered the completion.
            mCallback.handleMessage(Message.obtain(null, 1));
        }
    }
    
    private boolean isOnCallback() {
        return mCallback != null;
    }
    
    /**
     * Replaces any earlier callback. It stays set across drains, so it fires each time the queue
     * empties, and null turns the notification off.
     */
    public void setCallback(Handler.Callback callback) {
        this.mCallback = callback;
    }
    
}

/*
 * Sends the app's HTTP calls through a shared Volley queue and rebuilds locally stored master data
 * from the server. Each request method builds a Volley request, sets its retry policy, queues it
 * through BaseActivity.getInstance().addToRequestQueue and hands the body text to a
 * StringCallback. Failures become a message shown as a toast, and only a ServerError without a
 * message reaches the callback, as a fixed sentinel string. syncMasterData parks the parsed reply
 * in static fields and starts MasterDataSyncTask, which reads those fields, rewrites
 * shared-preference lists and two database tables, then reports back on the main thread.
 */
package com.renrolio.optclproject.Activity.networkcalls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.renrolio.optclproject.Activity.BaseActivity;
import com.renrolio.optclproject.Activity.database.GpNodeNameDbHelper;
import com.renrolio.optclproject.Activity.database.LinkNameDbHelper;
import com.renrolio.optclproject.Activity.model.FieldRecord;
import com.renrolio.optclproject.Activity.model.FieldTriple;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the sync fields below are shared by all callers in the process, and a
 * later sync overwrites the values that a still-running task reads.
 */
public class ApiRequests {

  /**
   * Application context saved by syncMasterData. MasterDataSyncTask uses it to open the default
   * shared preferences and both database helpers, so it must be set before the task starts.
   */
  private static Context context;
  /**
   * Raw body of the last sync reply, handed to the callback when the task finishes without an
   * error.
   */
  static String responseText;
  /**
   * jsonResponse is the whole parsed sync body and masterData is its "data" object, from which the
   * task reads every list by key. Both are assigned on the main thread before the task is started.
   */
  static JSONObject jsonResponse, masterData;
  /**
   * Callback for the current sync, read by onPostExecute. A new sync replaces the callback of any
   * earlier one.
   */
  static StringCallback callback;
  /**
   * Dialog from the last syncMasterData call, kept so the background task can dismiss it again.
   */
  static ProgressDialog progressDialog;

  /**
   * Queues a string request and passes the response body unchanged to the callback. The map named
   * headers is not sent as HTTP headers: getParams returns it, so Volley encodes it as form
   * parameters in the body of POST and PUT requests. The only header sent is X-Requested-With.
   */
  public static void requestString(final Context context, int method, final String url,
      final Map<String, String> headers, final StringCallback callback) {
    BaseActivity app = BaseActivity.getInstance();
    Request<String> stringRequest =
        new StringRequest(method, url, new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            // A null body is dropped, and the callback is not invoked at all in that case.
            if (response != null) {
              callback.onResult(response);
            }

          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Log.i("volley_error", "string" + error.toString());
            error.printStackTrace();
            // errorMsg starts as a fallback and is refined by whether a server reply exists. With
            // no reply, the error class tells a timeout from a connection failure. With a reply,
            // its JSON body and status code decide the text.
            String errorMsg = "Unknown error";
            if (error.networkResponse == null) {
              errorMsg = "Unknown error";
              // The classes are compared exactly, so a subclass of TimeoutError or
              // NoConnectionError gets the generic text.
              if (error.getClass().equals(TimeoutError.class)) {
                errorMsg = "Request timeout";
              } else if (error.getClass().equals(NoConnectionError.class)) {
                errorMsg = "Failed to connect server";
              }
            } else {
              // The body bytes are decoded with the platform default charset.
              String result = new String(error.networkResponse.data);
              try {
                // The body must be a JSON object with both status and message. If either is
                // missing or the body is not JSON, the JSONException is only printed, and errorMsg
                // stays Unknown error whatever the status code is.
                JSONObject response = new JSONObject(result);
                String status = response.getString("status");
                String message = response.getString("message");

                Log.e("Error Status", status);
                Log.e("Error Message", message);

                // Example: a 400 reply with message "Bad id" gives "Bad id Check your inputs". A
                // 404 ignores the message. Any code other than 400, 401, 404 and 500 gives Unknown
                // error.
                if (error.networkResponse.statusCode == 404) {
                  errorMsg = "Resource not found";
                } else if (error.networkResponse.statusCode == 401) {
                  errorMsg = message + " Please login again";
                } else if (error.networkResponse.statusCode == 400) {
                  errorMsg = message + " Check your inputs";
                } else if (error.networkResponse.statusCode == 500) {
                  errorMsg = message + " Something is getting wrong";
                } else {
                  errorMsg = "Unknown error";
                }

              } catch (JSONException e) {
                e.printStackTrace();
              }

            }
            Log.i("Error", errorMsg);

            Log.i("volley_error", "string" + error.toString());
            error.printStackTrace();
            // Throwable.toString returns the bare class name when the message is null, so this
            // matches only an error of exact class ServerError that carries no message. The
            // callback then receives this literal text, and callers must compare against it. Every
            // other failure reaches the user only through the toast, and the callback is not
            // called.
            if (error.toString().equalsIgnoreCase("com.android.volley.ServerError")) {
              callback.onResult("com.android.volley.ServerError");
              Toast.makeText(context, "Server Error " + url, Toast.LENGTH_LONG).show();
            } else {
              Toast.makeText(
                  context,
                  errorMsg + error.getMessage() + " " + error.toString() + " " + url,
                  Toast.LENGTH_LONG).show();
            }
          }
        }) {

      // Replaces the request's headers with this single entry. Nothing the caller passes is added
      // here.
      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("X-Requested-With", "XMLHttpRequest");
        return params;
      }

      @Override
      protected Map<String, String> getParams() throws AuthFailureError {
        // With a null map, the parameters come from the superclass instead.
        if (headers != null) {
          return headers;
        }
        return super.getParams();
      }
    };

    // Responses are neither stored in nor served from Volley's cache, so every call goes to the
    // server.
    stringRequest.setShouldCache(false);
    // The first timeout is 120 s, with one retry and a multiplier of 1.0. Volley grows the timeout
    // by timeout × multiplier for each retry, so the second attempt waits 240 s. A server that
    // never answers can hold the request about 360 s before the error listener runs.
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
    app.addToRequestQueue(stringRequest);


  }

  /**
   * Sends a JSON object body and passes the JSON reply, re-serialized with toString, to the
   * callback. Failure handling matches requestString, but no X-Requested-With header is set and
   * caching is left at Volley's default.
   */
  public static void requestJson(final Context context, int method, final String url,
      JSONObject object, final StringCallback callback) {

    BaseActivity app = BaseActivity.getInstance();
    Request<JSONObject> fullJsonRequest = new JsonObjectRequest(method, url, object, new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject response) {
        Log.d("TAG", response.toString());
        if (response != null) {
          callback.onResult(response.toString());
        }
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        // VolleyLog.d prints only when Volley's debug logging is enabled.
        VolleyLog.d("TAG", "Error: " + error.getMessage());
        String errorMsg = "Unknown error";
        if (error.networkResponse == null) {
          errorMsg = "Unknown error";
          if (error.getClass().equals(TimeoutError.class)) {
            errorMsg = "Request timeout";
          } else if (error.getClass().equals(NoConnectionError.class)) {
            errorMsg = "Failed to connect server";
          }
        } else {
          // Parsed the same way as in requestString: a body that is not JSON, or that lacks status
          // or message, leaves Unknown error.
          String result = new String(error.networkResponse.data);
          try {
            JSONObject response = new JSONObject(result);
            String status = response.getString("status");
            String message = response.getString("message");

            Log.e("Error Status", status);
            Log.e("Error Message", message);

            if (error.networkResponse.statusCode == 404) {
              errorMsg = "Resource not found";
            } else if (error.networkResponse.statusCode == 401) {
              errorMsg = message + " Please login again";
            } else if (error.networkResponse.statusCode == 400) {
              errorMsg = message + " Check your inputs";
            } else if (error.networkResponse.statusCode == 500) {
              errorMsg = message + " Something is getting wrong";
            } else {
              errorMsg = "Unknown error";
            }

          } catch (JSONException e) {
            e.printStackTrace();
          }

        }
        Log.i("Error", errorMsg);

        Log.i("volley_error", "string" + error.toString());
        error.printStackTrace();
        // Only a ServerError without a message calls back, with the sentinel text. Any other
        // failure shows the toast only.
        if (error.toString().equalsIgnoreCase("com.android.volley.ServerError")) {
          callback.onResult("com.android.volley.ServerError");
          Toast.makeText(context, "Server Error " + url, Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(context,
              errorMsg + error.getMessage() + " " + error.toString() + " " + url,
              Toast.LENGTH_LONG).show();
        }
      }
    });

    // Same timeouts as requestString: 120 s, then 240 s on the single retry.
    fullJsonRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
    // add it to the RequestQueue
    app.addToRequestQueue(fullJsonRequest);
  }

  /**
   * Fetches master data and, when the reply's status is "1", rebuilds the local lists in the
   * background. The callback gets the task's result, gets the ServerError sentinel, or is never
   * reached. It is never reached when the reply has another status, when the body cannot be
   * parsed, or on any other network error. The synced flag is set through the caller's editor,
   * while the task resets it through the default shared preferences.
   */
  public static void syncMasterData(final Context context, final Activity activity, int method,
      final String url, final HashMap<String, String> headers,
      final ProgressDialog progressDialog, final SharedPreferences.Editor editor,
      final StringCallback callback) {
    BaseActivity app = BaseActivity.getInstance();
    Request<String> stringRequest =
        new StringRequest(method, url, new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            if (response != null) {
              try {
                // The dialog is stored statically before it is dismissed, so the background task
                // can reach it later.
                ApiRequests.progressDialog = progressDialog;

                // A null dialog is allowed; nothing is dismissed in that case.
                if (ApiRequests.progressDialog != null) {
                  ApiRequests.progressDialog.dismiss();
                }

                // The application context outlives the calling activity, so the background task
                // can keep using it after that activity is gone.
                ApiRequests.context = context.getApplicationContext();
                ApiRequests.callback = callback;
                ApiRequests.responseText = response;
                // If the body is not JSON, or status is missing below, the exception lands in the
                // catch. The task is then not started and the callback is not called.
                ApiRequests.jsonResponse = new JSONObject(response.toString());


                // Status is compared as text. A numeric 1 also matches, because org.json's
                // getString returns it as "1".
                if (ApiRequests.jsonResponse.getString("status").equalsIgnoreCase("1")) {
                  // masterData must be assigned before the task starts, because doInBackground
                  // reads it from the static field.
                  ApiRequests.masterData = ApiRequests.jsonResponse.getJSONObject("data");

                  // A new task is created for each sync, because an AsyncTask instance can run
                  // only once.
                  AsyncTask<String, String, String> syncTask = new MasterDataSyncTask();
                  // From Honeycomb on, execute() runs tasks one at a time on a serial executor, so
                  // the thread pool is asked for explicitly here. Older versions use execute().
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                  } else {
                    syncTask.execute();
                  }

                  // This flag is committed as soon as the task is started; the task takes it back
                  // if it fails part-way through parsing.
                  editor.putBoolean("isLastUpdatedSynccNew", true);
                  editor.commit();
                }

              } catch (Exception e) {
                // Errors here are only printed. By this point the dialog may already be dismissed,
                // and the callback is not invoked.
                e.printStackTrace();
              }


            }
          }
        }, new Response.ErrorListener() {

          @Override
          public void onErrorResponse(VolleyError error) {
            // Unlike the other request methods, no toast is shown and the dialog is left as it is.
            // Only a ServerError without a message reaches the callback.
            Log.i("volley_error", "string" + error.toString());
            error.printStackTrace();
            if (error.toString().equalsIgnoreCase("com.android.volley.ServerError")) {
              callback.onResult("com.android.volley.ServerError");
            }
          }
        }) {

      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("X-Requested-With", "XMLHttpRequest");
        return params;
      }

      @Override
      protected Map<String, String> getParams() throws AuthFailureError {
        if (headers != null) {
          return headers;
        }
        return super.getParams();
      }
    };

    stringRequest.setShouldCache(false);
    // The first timeout is 60 s and the single retry waits 120 s, so about 180 s pass before the
    // error listener runs.
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
    app.addToRequestQueue(stringRequest);
  }

  /**
   * Rebuilds every master list from ApiRequests.masterData off the main thread. Keyed lists go to
   * shared preferences as Gson-written JSON arrays of string maps. GP nodes and link names go to
   * two database helpers. The first exception skips every later step and becomes the result handed
   * to onPostExecute.
   */
  private static class MasterDataSyncTask extends AsyncTask<String, String, String> {
    /**
     * Stays null unless the try block throws; doInBackground returns it.
     */
    private String errorMessage;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
      try {

        //REMOVE OLD VALUES/PREFERENCES FROM LOCALSTORAGE/SHAREDPREFERNCES
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Putting a null value removes the key, as documented for SharedPreferences.Editor, so the
        // reads below find nothing and each list starts empty. Fifteen keys are removed, but this
        // task never writes gpNodeName or dialyLinkNameData again. GP nodes and link names go to
        // databases instead.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("districts", null);
        editor.commit();
        editor.putString("mandals", null);
        editor.commit();
        editor.putString("districtIncharges", null);
        editor.commit();
        editor.putString("zonalIncharges", null);
        editor.commit();
        editor.putString("supervisors", null);
        editor.commit();
        editor.putString("vendors", null);
        editor.commit();
        editor.putString("poleType", null);
        editor.commit();
        editor.putString("clampType", null);
        editor.commit();
        editor.putString("row", null);
        editor.commit();
        editor.putString("lineType", null);
        editor.commit();
        editor.putString("nodeType", null);
        editor.commit();
        editor.putString("bsnlNodeName", null);
        editor.commit();
        editor.putString("gpNodeName", null);
        editor.commit();
        editor.putString("dialyLinkNameData", null);
        editor.commit();
        editor.putString("activityTypes", null);
        editor.commit();


        //Districts
        JSONArray districtsArray = ApiRequests.masterData.getJSONArray("Districts");
        // One list type serves every preference list: an ArrayList of string-to-string maps. Gson
        // needs it as a TypeToken because generic types are erased at runtime.
        Type listType;
        Gson parser = new Gson();
        ArrayList<HashMap<String, String>> districts;
        String savedDistricts =
            pref.getString("districts", null);
        listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();
        // The key was cleared above, so this read normally returns null and the list starts empty.
        // A saved value would be extended rather than replaced.
        if (savedDistricts != null) {
          districts =
              parser.fromJson(savedDistricts,
                  listType);
        } else {
          districts = new ArrayList<HashMap<String, String>>();
        }
        Gson writer = new Gson();
        // Each pass re-serializes the whole list and commits it, so n entries mean n commits. With
        // 3 districts the stored JSON holds 1 map, then 2, then 3. An error at the third leaves
        // the first two saved and skips every later list.
        for (int i = 0; i < districtsArray.length(); i++) {
          HashMap<String, String> district = new HashMap<String, String>();
          // Android's org.json getString also accepts numbers and returns them as text, so a
          // numeric id is stored as a string such as "7".
          district.put("id", String.valueOf(districtsArray.getJSONObject(i).getString("id")));
          district.put("name", districtsArray.getJSONObject(i).getString("name"));

          districts.add(district);
          editor.putString("districts", writer.toJson(districts));
          editor.commit();

        }

        //MANDALS
        JSONArray mandalsArray = ApiRequests.masterData.getJSONArray("Mandals");

        // Mandal maps use the keys mandalId, districtId and name, unlike the plain id key of
        // districts.
        String savedMandals = pref.getString("mandals", null);
        ArrayList<HashMap<String, String>> mandals;


        if (savedMandals != null) {
          mandals =
              parser.fromJson(savedMandals,
                  listType);
        } else {
          mandals = new ArrayList<HashMap<String, String>>();
        }
        for (int i = 0; i < mandalsArray.length(); i++) {

          HashMap<String, String> mandal = new HashMap<String, String>();
          mandal.put("mandalId", String.valueOf(mandalsArray.getJSONObject(i).getString("id")));
          mandal.put("districtId",
              String.valueOf(mandalsArray.getJSONObject(i).getString("district_id")));
          mandal.put("name", mandalsArray.getJSONObject(i).getString("name"));
          mandals.add(mandal);
          editor.putString("mandals", writer.toJson(mandals));
          editor.commit();
        }


        //DistrictInCharge
        JSONArray DistrictInchargeArray =
            ApiRequests.masterData.getJSONArray("DistrictIncharges");

        // Same clear, append and commit pattern as for districts. Each district incharge records
        // its districtId and its own districtInchargeId.
        String savedDistrictIncharges = pref.getString("districtIncharges", null);
        ArrayList<HashMap<String, String>> districtIncharges;


        if (savedDistrictIncharges != null) {
          districtIncharges =
              parser.fromJson(savedDistrictIncharges,
                  listType);
        } else {
          districtIncharges = new ArrayList<HashMap<String, String>>();
        }
        for (int i = 0; i < DistrictInchargeArray.length(); i++) {

          HashMap<String, String> DistrictIncharge = new HashMap<String, String>();

          DistrictIncharge.put("districtId",
              String.valueOf(DistrictInchargeArray.getJSONObject(i).getString("district_id")));
          DistrictIncharge.put("districtInchargeId",
              String.valueOf(DistrictInchargeArray.getJSONObject(i).getString("id")));
          DistrictIncharge.put("name", DistrictInchargeArray.getJSONObject(i).getString("name"));
          districtIncharges.add(DistrictIncharge);
          editor.putString("districtIncharges", writer.toJson(districtIncharges));
          editor.commit();
        }


        //activity types list
        JSONArray activityTypesArray =
            ApiRequests.masterData.getJSONArray("activityTypes");

        // Only the name of each activity type is read from the reply.
        String savedActivityTypes = pref.getString("activityTypes", null);
        ArrayList<HashMap<String, String>> activityTypes;


        if (savedActivityTypes != null) {
          activityTypes =
              parser.fromJson(savedActivityTypes,
                  listType);
        } else {
          activityTypes = new ArrayList<HashMap<String, String>>();
        }
        for (int i = 0; i < activityTypesArray.length(); i++) {

          HashMap<String, String> activityTypesHashMap = new HashMap<String, String>();

          activityTypesHashMap.put("name",
              String.valueOf(activityTypesArray.getJSONObject(i).getString("name")));
          activityTypes.add(activityTypesHashMap);
          editor.putString("activityTypes", writer.toJson(activityTypes));
          editor.commit();
        }

        //ZonalInCharge
        JSONArray ZonalInchargeArray =
            ApiRequests.masterData.getJSONArray("ZonalIncharges");

        // Zonal incharges link by id to both a district and a district incharge.
        String savedZonalIncharges = pref.getString("zonalIncharges", null);
        ArrayList<HashMap<String, String>> zonalIncharges;


        if (savedZonalIncharges != null) {
          zonalIncharges =
              parser.fromJson(savedZonalIncharges,
                  listType);
        } else {
          zonalIncharges = new ArrayList<HashMap<String, String>>();
        }
        for (int i = 0; i < ZonalInchargeArray.length(); i++) {

          HashMap<String, String> ZonalIncharge = new HashMap<String, String>();

          ZonalIncharge.put("zonalInchargeId",
              String.valueOf(ZonalInchargeArray.getJSONObject(i).getString("id")));
          ZonalIncharge.put("districtId",
              String.valueOf(ZonalInchargeArray.getJSONObject(i).getString("district_id")));
          ZonalIncharge.put("districtInchargeId",
              String.valueOf(ZonalInchargeArray.getJSONObject(i).getString("district_incharge_id")));

          ZonalIncharge.put("name", ZonalInchargeArray.getJSONObject(i).getString("name"));
          zonalIncharges.add(ZonalIncharge);
          editor.putString("zonalIncharges", writer.toJson(zonalIncharges));
          editor.commit();
        }

        //Supervisors
        JSONArray SupervisorsArray =
            ApiRequests.masterData.getJSONArray("Supervisors");

        String savedSupervisors = pref.getString("supervisors", null);
        ArrayList<HashMap<String, String>> supervisors;


        if (savedSupervisors != null) {
          supervisors =
              parser.fromJson(savedSupervisors,
                  listType);
        } else {
          supervisors = new ArrayList<HashMap<String, String>>();
        }
        for (int i = 0; i < SupervisorsArray.length(); i++) {

          HashMap<String, String> Supervisors = new HashMap<String, String>();

          // Supervisors carry a zonal incharge id, a district id and a district incharge id,
          // linking them to the district and the two incharge lists stored above.
          Supervisors.put("zonalInchargeId",
              String.valueOf(SupervisorsArray.getJSONObject(i).getString("zonal_incharge_id")));
          Supervisors.put("districtId",
              String.valueOf(SupervisorsArray.getJSONObject(i).getString("district_id")));
          Supervisors.put("districtInchargeId",
              String.valueOf(SupervisorsArray.getJSONObject(i).getString("district_incharge_id")));
          Supervisors.put("name", SupervisorsArray.getJSONObject(i).getString("name"));
          // The supervisor's own id is stored under supervisorId.
          Supervisors.put("supervisorId",
              String.valueOf(SupervisorsArray.getJSONObject(i).getString("id")));
          supervisors.add(Supervisors);
          editor.putString("supervisors", writer.toJson(supervisors));
          editor.commit();
        }


        //Vendors
        JSONArray VendorsArray =
            ApiRequests.masterData.getJSONArray("Vendors");

        // Vendors store mandalId and districtId, and their own id under vendorsId.
        String savedVendors = pref.getString("vendors", null);
        ArrayList<HashMap<String, String>> vendors;


        if (savedVendors != null) {
          vendors =
              parser.fromJson(savedVendors,
                  listType);
        } else {
          vendors = new ArrayList<HashMap<String, String>>();
        }
        for (int i = 0; i < VendorsArray.length(); i++) {

          HashMap<String, String> Vendors = new HashMap<String, String>();

          Vendors.put("mandalId",
              String.valueOf(VendorsArray.getJSONObject(i).getString("mandal_id")));
          Vendors.put("districtId",
              String.valueOf(VendorsArray.getJSONObject(i).getString("district_id")));
          Vendors.put("name", VendorsArray.getJSONObject(i).getString("name"));
          Vendors.put("vendorsId",
              String.valueOf(VendorsArray.getJSONObject(i).getString("id")));
          vendors.add(Vendors);
          editor.putString("vendors", writer.toJson(vendors));
          editor.commit();
        }


        //Poletype
        JSONArray PoletypeArray =
            ApiRequests.masterData.getJSONArray("Poletype");

        // Pole, clamp and row types each read their label from a type-specific field (pole_name,
        // clamp_name, row_name) but store it under name.
        String savedPoleTypes = pref.getString("poleType", null);
        ArrayList<HashMap<String, String>> poleType;


        if (savedPoleTypes != null) {
          poleType =
              parser.fromJson(savedPoleTypes,
                  listType);
        } else {
          poleType = new ArrayList<HashMap<String, String>>();
        }
        for (int i = 0; i < PoletypeArray.length(); i++) {

          HashMap<String, String> Poletype = new HashMap<String, String>();

          Poletype.put("poleTypeId", String.valueOf(PoletypeArray.getJSONObject(i).getString("id")));
          Poletype.put("name", PoletypeArray.getJSONObject(i).getString("pole_name"));
          poleType.add(Poletype);
          editor.putString("poleType", writer.toJson(poleType));
          editor.commit();
        }


        //Clampatype
        JSONArray ClamptypeArray =
            ApiRequests.masterData.getJSONArray("Clamptype");

        String savedClampTypes = pref.getString("clampType", null);
        ArrayList<HashMap<String, String>> clampType;


        if (savedClampTypes != null) {
          clampType =
              parser.fromJson(savedClampTypes,
                  listType);
        } else {
          clampType = new ArrayList<HashMap<String, String>>();
        }
        for (int i = 0; i < ClamptypeArray.length(); i++) {

          HashMap<String, String> Clamptype = new HashMap<String, String>();

          Clamptype.put("clampTypeId",
              String.valueOf(ClamptypeArray.getJSONObject(i).getString("id")));
          Clamptype.put("name", ClamptypeArray.getJSONObject(i).getString("clamp_name"));
          clampType.add(Clamptype);
          editor.putString("clampType", writer.toJson(clampType));
          editor.commit();
        }

        //Row
        JSONArray RowArray =
            ApiRequests.masterData.getJSONArray("Row");

        // Row entries use rowId for the id and row_name for the label.
        String savedRows = pref.getString("row", null);
        ArrayList<HashMap<String, String>> rowType;


        if (savedRows != null) {
          rowType =
              parser.fromJson(savedRows,
                  listType);
        } else {
          rowType = new ArrayList<HashMap<String, String>>();
        }
        for (int i = 0; i < RowArray.length(); i++) {

          HashMap<String, String> Row = new HashMap<String, String>();

          Row.put("rowId", String.valueOf(RowArray.getJSONObject(i).getString("id")));
          Row.put("name", RowArray.getJSONObject(i).getString("row_name"));
          rowType.add(Row);
          editor.putString("row", writer.toJson(rowType));
          editor.commit();
        }

        //Linetype
        JSONArray LinetypeArray =
            ApiRequests.masterData.getJSONArray("Linetype");

        String savedLineTypes = pref.getString("lineType", null);
        ArrayList<HashMap<String, String>> lineType;


        if (savedLineTypes != null) {
          lineType =
              parser.fromJson(savedLineTypes,
                  listType);
        } else {
          lineType = new ArrayList<HashMap<String, String>>();
        }
        for (int i = 0; i < LinetypeArray.length(); i++) {

          HashMap<String, String> Linetype = new HashMap<String, String>();
          // Line types store their id under the plain key id, unlike the other type lists.
          Linetype.put("id", String.valueOf(LinetypeArray.getJSONObject(i).getString("id")));
          Linetype.put("name", LinetypeArray.getJSONObject(i).getString("line_name"));
          lineType.add(Linetype);
          editor.putString("lineType", writer.toJson(lineType));
          editor.commit();
        }
        //Nodetype
        JSONArray NodetypeArray =
            ApiRequests.masterData.getJSONArray("Nodetype");

        // Node type ids are stored as nodeTypeId, the same key the BSNL node entries use to refer
        // to them.
        String savedNodeTypes = pref.getString("nodeType", null);
        ArrayList<HashMap<String, String>> nodeType;


        if (savedNodeTypes != null) {
          nodeType =
              parser.fromJson(savedNodeTypes,
                  listType);
        } else {
          nodeType = new ArrayList<HashMap<String, String>>();
        }
        for (int i = 0; i < NodetypeArray.length(); i++) {

          HashMap<String, String> Nodetype = new HashMap<String, String>();
          Nodetype.put("nodeTypeId",
              String.valueOf(NodetypeArray.getJSONObject(i).getString("id")));
          Nodetype.put("name", NodetypeArray.getJSONObject(i).getString("node_type_name"));
          nodeType.add(Nodetype);
          editor.putString("nodeType", writer.toJson(nodeType));
          editor.commit();
        }

        //Bsnlnodenames
        JSONArray BsnlnodeArray =
            ApiRequests.masterData.getJSONArray("Bsnl");

        // The district id below is read from the field distict_id exactly as written. A reply
        // without that field throws and ends the sync at this list.
        String savedBsnlNodeNames = pref.getString("bsnlNodeName", null);
        ArrayList<HashMap<String, String>> bsnlNodeName;


        if (savedBsnlNodeNames != null) {
          bsnlNodeName =
              parser.fromJson(savedBsnlNodeNames,
                  listType);
        } else {
          bsnlNodeName = new ArrayList<HashMap<String, String>>();
        }
        for (int i = 0; i < BsnlnodeArray.length(); i++) {

          HashMap<String, String> Bsnl = new HashMap<String, String>();

          Bsnl.put("districtId",
              String.valueOf(BsnlnodeArray.getJSONObject(i).getString("distict_id")));
          Bsnl.put("mandalId",
              String.valueOf(BsnlnodeArray.getJSONObject(i).getString("mandal_id")));
          Bsnl.put("nodeTypeId",
              String.valueOf(BsnlnodeArray.getJSONObject(i).getString("node_id")));
          Bsnl.put("nodeNameId",
              String.valueOf(BsnlnodeArray.getJSONObject(i).getString("id")));


          Bsnl.put("name", BsnlnodeArray.getJSONObject(i).getString("node_name"));
          bsnlNodeName.add(Bsnl);
          editor.putString("bsnlNodeName", writer.toJson(bsnlNodeName));
          editor.commit();
        }
        // Reached only after every preference list has been written. The same dialog already had a
        // dismiss call in onResponse.
        if (ApiRequests.progressDialog != null) {
          ApiRequests.progressDialog.dismiss();
        }

        //GP
        JSONArray GPNodeArray =
            ApiRequests.masterData.getJSONArray("Gp");

        // GP nodes go to a database instead of preferences: the table is cleared first, then one
        // row is saved per entry.
        GpNodeNameDbHelper databaseHandler = new GpNodeNameDbHelper(context);

        databaseHandler.clearGpNodes();

        // If an entry fails, the rows saved before it stay, and the link names below are not
        // rebuilt.
        for (int i = 0; i < GPNodeArray.length(); i++) {

          // FieldRecord receives distict_id, mandal_id, node_id, node_name and id in this order.
          databaseHandler.saveGpNode(new FieldRecord(
              String.valueOf(GPNodeArray.getJSONObject(i).getString("distict_id")),
              String.valueOf(GPNodeArray.getJSONObject(i).getString("mandal_id")),
              String.valueOf(GPNodeArray.getJSONObject(i).getString("node_id")),
              GPNodeArray.getJSONObject(i).getString("node_name"),
              String.valueOf(GPNodeArray.getJSONObject(i).getString("id"))));
        }


        //daily diary LINK name master data
        JSONArray dailyLinkNameDataJsonArray = ApiRequests.masterData.getJSONArray("Linkname");

        LinkNameDbHelper linkNameDbHelper = new LinkNameDbHelper(context);

        // Cleared only after every GP node is saved, so a failure above leaves the previous link
        // names in place.
        linkNameDbHelper.clearLinks();

        for (int i = 0; i < dailyLinkNameDataJsonArray.length(); i++) {

          // FieldTriple receives link_id, block_id and link_name in that order.
          linkNameDbHelper.saveLink(new FieldTriple(
              String.valueOf(dailyLinkNameDataJsonArray.getJSONObject(i).getString("link_id")),
              String.valueOf(dailyLinkNameDataJsonArray.getJSONObject(i).getString("block_id")),
              dailyLinkNameDataJsonArray.getJSONObject(i).getString("link_name")));
        }

      } catch (Exception e) {
        try {
          e.printStackTrace();
          // Throwable.toString gives the class name plus any message, so the text is never null
          // and onPostExecute takes its failure branch.
          this.errorMessage = e.toString();
        } catch (Exception ex) {
          ex.printStackTrace();
          this.errorMessage = ex.getMessage();
        }

      }


      // errorMessage is null only when every list was rebuilt.
      return this.errorMessage;
    }

    /**
     * Runs on the main thread once doInBackground returns.
     */
    @Override
    protected void onPostExecute(String result) {

      // The callback receives the raw sync response text once the local store is fully rebuilt.
      // After a failure it receives the error instead, and the synced flag goes back to false so
      // that the next resume fetches the master data again.
      if (result != null) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("isLastUpdatedSynccNew", false).commit();
      }
      // responseText was set from a non-null body before the task started. On success the callback
      // therefore gets the full raw reply, not just its data object.
      callback.onResult(result != null ? result : responseText.toString());
    }
  }

  /**
   * Posts a multipart request and passes the reply body to the callback. The map named headers
   * supplies the form fields and files supplies the file parts. When either is null, the
   * superclass result is used. No X-Requested-With header is added here.
   */
  public static void requestRaw(final Context context, final String url,
      final Map<String, String> headers, final Map<String, MultipartRequest.FilePart> files,
      final StringCallback callback) {
    // method 1 is POST
    MultipartRequest req =
        new MultipartRequest(1, url, new Response.Listener<NetworkResponse>() {

          @Override
          public void onResponse(NetworkResponse response) {
            // Unlike the other methods there is no null check here. The body is decoded with the
            // platform default charset and always passed on.
            String result = new String(response.data);
            callback.onResult(result);
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            // Maps the error class, status code and JSON body to a message the same way
            // requestString does.
            String errorMsg = "Unknown error";
            if (error.networkResponse == null) {
              errorMsg = "Unknown error";
              if (error.getClass().equals(TimeoutError.class)) {
                errorMsg = "Request timeout";
              } else if (error.getClass().equals(NoConnectionError.class)) {
                errorMsg = "Failed to connect server";
              }
            } else {
              String result = new String(error.networkResponse.data);
              try {
                JSONObject response = new JSONObject(result);
                String status = response.getString("status");
                String message = response.getString("message");

                Log.e("Error Status", status);
                Log.e("Error Message", message);

                if (error.networkResponse.statusCode == 404) {
                  errorMsg = "Resource not found";
                } else if (error.networkResponse.statusCode == 401) {
                  errorMsg = message + " Please login again";
                } else if (error.networkResponse.statusCode == 400) {
                  errorMsg = message + " Check your inputs";
                } else if (error.networkResponse.statusCode == 500) {
                  errorMsg = message + " Something is getting wrong";
                } else {
                  errorMsg = "Unknown error";
                }

              } catch (JSONException e) {
                e.printStackTrace();
              }

            }
            Log.i("Error", errorMsg);

            Log.i("volley_error", "string" + error.toString());
            error.printStackTrace();
            // As in the other methods, only a ServerError without a message reaches the callback.
            if (error.toString().equalsIgnoreCase("com.android.volley.ServerError")) {
              callback.onResult("com.android.volley.ServerError");
              Toast.makeText(context, "Server Error " + url, Toast.LENGTH_LONG).show();
            } else {
              Toast.makeText(
                  context,
                  errorMsg + error.getMessage() + " " + error.toString() + " " + url,
                  Toast.LENGTH_LONG).show();
            }
            error.printStackTrace();
          }
        }) {
          @Override
          protected Map<String, String> getParams() throws AuthFailureError {
            if (headers != null) {
              return headers;
            }
            return super.getParams();
          }

          @Override
          protected Map<String, MultipartRequest.FilePart> getFileParts() {
            if (files != null) {
              return files;
            }
            return super.getFileParts();
          }
        };
    BaseActivity app = BaseActivity.getInstance();
    req.setShouldCache(false);
    // 120 s timeout and one retry at 240 s. An upload that does not finish in time is sent a
    // second time in full.
    req.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
    app.addToRequestQueue(req);
  }

  /**
   * Same request, retry and error handling as requestJson, step for step. The JSON reply text goes
   * to the callback, failures show a toast, and the sentinel is sent only for a ServerError
   * without a message.
   */
  public static void requestJsonWithToast(final Context context, int method, final String url,
      JSONObject object, final StringCallback callback) {

    BaseActivity app = BaseActivity.getInstance();
    Request<JSONObject> fullJsonRequest = new JsonObjectRequest(method, url, object, new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject response) {
        Log.d("TAG", response.toString());
        if (response != null) {
          callback.onResult(response.toString());
        }
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        VolleyLog.d("TAG", "Error: " + error.getMessage());
        String errorMsg = "Unknown error";
        if (error.networkResponse == null) {
          errorMsg = "Unknown error";
          if (error.getClass().equals(TimeoutError.class)) {
            errorMsg = "Request timeout";
          } else if (error.getClass().equals(NoConnectionError.class)) {
            errorMsg = "Failed to connect server";
          }
        } else {
          String result = new String(error.networkResponse.data);
          try {
            JSONObject response = new JSONObject(result);
            String status = response.getString("status");
            String message = response.getString("message");

            Log.e("Error Status", status);
            Log.e("Error Message", message);

            if (error.networkResponse.statusCode == 404) {
              errorMsg = "Resource not found";
            } else if (error.networkResponse.statusCode == 401) {
              errorMsg = message + " Please login again";
            } else if (error.networkResponse.statusCode == 400) {
              errorMsg = message + " Check your inputs";
            } else if (error.networkResponse.statusCode == 500) {
              errorMsg = message + " Something is getting wrong";
            } else {
              errorMsg = "Unknown error";
            }

          } catch (JSONException e) {
            e.printStackTrace();
          }

        }
        Log.i("Error", errorMsg);

        Log.i("volley_error", "string" + error.toString());
        error.printStackTrace();
        // Same sentinel rule; any other failure leaves the callback uncalled.
        if (error.toString().equalsIgnoreCase("com.android.volley.ServerError")) {
          callback.onResult("com.android.volley.ServerError");
          Toast.makeText(context, "Server Error " + url, Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(context,
              errorMsg + error.getMessage() + " " + error.toString() + " " + url,
              Toast.LENGTH_LONG).show();
        }
      }
    });

    // Timeouts of 120 s and then 240 s, with caching left at Volley's default.
    fullJsonRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
    // add it to the RequestQueue
    app.addToRequestQueue(fullJsonRequest);
  }
}

package com.brivatec.app.shangcaigang.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;

public class VolleyErrorHelper {
    /**
     * Returns appropriate message which is to be displayed to the user against
     * the specified error object.
     */
    public static String getMessage(Object error, Context context) {
        if(error==null)
            return context.getResources().getString(R.string.error_server_stop);

        Utils.sysout(error.toString());
        if (error instanceof TimeoutError) {
            return context.getResources().getString(R.string.error_timeout);
        } else if (isServerProblem(error)) {
            return handleServerError(error, context);
        } else if (isNetworkProblem(error)) {
            return context.getResources().getString(R.string.error_no_internet);
        }
        return context.getResources().getString(R.string.error_server_stop);
    }

    /**
     * Determines whether the error is related to network
     */
    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }

    /**
     * Determines whether the error is related to server
     */
    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }

    /**
     * Handles the server error, tries to determine whether to show a stock
     * message or to show a message retrieved from the server.
     */
    private static String handleServerError(Object err, Context context) {
        VolleyError error = (VolleyError) err;

        String result="";

        NetworkResponse response = error.networkResponse;

        if (response != null) {
            switch (response.statusCode) {
                case 404:
                case 422:
                case 401:
                    // Volley leaves the message null for an error status, so a stock text stands in
                    result=error.getMessage() != null ? error.getMessage() : context.getResources().getString(R.string.error_server_stop);
                    break;
                default:
                    return context.getResources().getString(R.string.error_server_stop);
            }
        } else
            return context.getResources().getString(R.string.error_server_stop);

        return result;
    }
}

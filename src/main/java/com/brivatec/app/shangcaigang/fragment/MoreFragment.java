/*
 * Handles the more tab: opens password change, calls a fixed phone number, and checks for a newer
 * app build. checkVersion posts to an update endpoint and compares the returned "version" number
 * with the installed version code. When the server's number is higher, it offers a dialog whose
 * confirm button starts an in-app update service with the "url" from the same reply. The loading
 * dialog covers the check and is dismissed on both reply and error.
 */
package com.brivatec.app.shangcaigang.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.ui.UserPswActivity;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;
import com.brivatec.app.shangcaigang.view.AppDialog;
import com.brivatec.app.shangcaigang.view.LoadingDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends Fragment implements View.OnClickListener{

    /**
     * Tag for the version-check request so onDestroy can cancel it if still pending.
     */
    private static final String TAG = MoreFragment.class.getName();
    LoadingDialog dialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once and reused for every version check.
        dialog =new LoadingDialog(getActivity());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_more,null);
        ((TextView)view.findViewById(R.id.tv_title)).setText("更 多");
        view.findViewById(R.id.iv_goback).setVisibility(View.GONE);

        view.findViewById(R.id.view_about).setOnClickListener( this);

        view.findViewById(R.id.view_phone).setOnClickListener(this);

        view.findViewById(R.id.view_update_password).setOnClickListener( this);

        view.findViewById(R.id.view_update_version).setOnClickListener( this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().cancelPendingRequests(TAG);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.view_update_password:
                intent = new Intent(getActivity(), UserPswActivity.class);
                startActivity(intent);
                break;
            case R.id.view_update_version:
                checkVersion();
                break;
            case R.id.view_phone:
                // ACTION_CALL places the call at once instead of opening the dialer, which Android
                // allows only when the app holds the CALL_PHONE permission.
                intent = new Intent("android.intent.action.CALL",Uri.parse("tel:400-0000000"));
                startActivity(intent);
                break;
        }
    }
    private void checkVersion() {
        dialog.show();
        HashMap<String,String> params = new HashMap<>();
        // The reply must contain "version", and for the update path also "url".
        params.put("appid","2");
        CustomRequest jsonRequest = new CustomRequest(Request.Method.POST,
                "http://update.example/getappinfo.aspx?appid=22", params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject jsonObject) {

                        if(dialog.isShowing()){
                            dialog.dismiss();
                        }
                        try {

                            String netVersion = jsonObject.getString("version") ;
                            // "version" must hold a whole number to compare with the installed
                            // version code. Example: server 12 and installed 11 open the update
                            // dialog; server 11 shows the already-latest toast.
                            int version = Integer.parseInt(netVersion);

                            if(version > Utils.getAppVersionCode(getActivity())){
                                new AppDialog(getActivity(), "", "有新版本,请即时更新","更新","取消",new AppDialog.DialogButtonOnClickListener() {
                                    @Override
                                    public void clickconfirm() {
                                        Intent updateIntent = new Intent(	"service.updateversionservice");
                                        // setPackage keeps the action from resolving outside this
                                        // app. If "url" is missing, the service still starts
                                        // without that extra.
                                        updateIntent.setPackage(getActivity().getPackageName());
                                        try {
                                            updateIntent.putExtra("url",jsonObject.getString("url"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        getActivity().startService(updateIntent);
                                    }
                                    @Override
                                    public void clickcancel() {

                                    }
                                }).show();
                            }else{
                                Utils.showToast(getActivity(),"已是最新版本");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On error, dismisses the loading dialog and shows the helper's message without
                // offering an update.
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
                Utils.showToast(getActivity(), VolleyErrorHelper.getMessage(error,getActivity()));
            }
        });
        // add the request object to the queue to be executed
        MyApplication.getInstance().addToRequestQueue(jsonRequest,TAG);
    }
}

/*
 * Shows the profile tab. When the "islogin" flag in the "sp_config" preferences is set, it shows
 * the logged-in panels and fetches the user's details into them; otherwise it shows the logged-out
 * panels. onResume checks the flag each time the tab becomes active, so coming back from the login
 * screen updates the panels. onClick routes the menu rows and gates push history and favourites
 * behind the same flag. Logging out only clears that flag and switches the panels locally.
 */
package com.brivatec.app.shangcaigang.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.brivatec.app.shangcaigang.ui.CollectListActivity;
import com.brivatec.app.shangcaigang.ui.LoginActivity;
import com.brivatec.app.shangcaigang.ui.PushHistoryListActivity;
import com.brivatec.app.shangcaigang.ui.UserInfoActivity;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.view.CircleNetworkImageView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends  Fragment implements View.OnClickListener{
    /**
     * Tag under which the user-detail request is queued.
     */
    private static final String TAG = MineFragment.class.getName();
    /**
     * Two pairs of views toggled together: view_login and login are visible while logged in,
     * view_logout and loginout while logged out.
     */
    View view_login;
    View view_logout;
    View  loginout;
    View  login;
    CircleNetworkImageView iv_icon;
    TextView tv_name; TextView tv_phone; TextView tv_address;
    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_mine,null);
        ((TextView)view.findViewById(R.id.tv_title)).setText("我 的");
        view.findViewById(R.id.iv_goback).setVisibility(View.GONE);
        view_login=view.findViewById(R.id.view_login);
        view_logout=view.findViewById(R.id.view_logout);
        loginout=view.findViewById(R.id.loginout);
        login=view.findViewById(R.id.login);
        // Every clickable row shares this fragment as its listener, and onClick tells them apart
        // by view id.
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        view.findViewById(R.id.btn_logout).setOnClickListener(this);
        view.findViewById(R.id.view_pushHistory).setOnClickListener(this);
        view.findViewById(R.id.tv_edit).setOnClickListener(this);
        view.findViewById(R.id.view_collect).setOnClickListener(this);


        iv_icon=(CircleNetworkImageView)view.findViewById(R.id.iv_icon);
        tv_name=(TextView)view.findViewById(R.id.tv_name);
        tv_phone=(TextView)view.findViewById(R.id.tv_phone);
        tv_address=(TextView)view.findViewById(R.id.tv_address);


        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    private void init() {

        HashMap<String,String> params = new HashMap<>();
        // The login id comes from Utils.getLoginId and is sent as text.
        params.put("id", "" +Utils.getLoginId(getActivity()));

        CustomRequest jsonRequest = new CustomRequest(Request.Method.POST,
                "http://203.0.113.10:8086/API/GetUserDetail.ashx", params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("ret_code").equals("10000")) {
                                // An empty user_name replaces both name and address with
                                // placeholders, even if an address is present. The phone below is
                                // filled in either way.
                                if(response.getString("user_name").equals("")){
                                    tv_name.setText("未命名");
                                    tv_address.setText("无地址");
                                }else{
                                    tv_name.setText(""+response.getString("user_name"));
                                    tv_address.setText(""+response.getString("address"));
                                }
                                tv_phone.setText(""+response.getString("user_phone"));
                                // The same built-in user icon shows while the logo loads and if
                                // loading fails.
                                iv_icon.setDefaultImageResId(R.mipmap.icon_user_default);
                                iv_icon.setErrorImageResId(R.mipmap.icon_user_default);

                                String imagePaht = response.getString("user_logo");

                                // relative logo paths are resolved against the server root
                                iv_icon.setImageUrl(imagePaht.startsWith("http") ? imagePaht : "http://203.0.113.10:8086" + imagePaht,
                                        MyApplication.getInstance().getImageLoader());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // add the request object to the queue to be executed
        MyApplication.getInstance().addToRequestQueue(jsonRequest,TAG);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first after onCreateView. The logged-in branch
        // fetches the details again each time, so edits made on other screens appear when the tab
        // returns.
        if(getActivity().getSharedPreferences("sp_config", Context.MODE_PRIVATE).getBoolean("islogin", false)){
            view_logout.setVisibility(View.GONE);
            view_login.setVisibility(View.VISIBLE);
            login.setVisibility(View.VISIBLE);
            loginout.setVisibility(View.GONE);
            init();
        }else {
            view_logout.setVisibility(View.VISIBLE);
            view_login.setVisibility(View.GONE);
            login.setVisibility(View.GONE);
            loginout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_login:
                Intent intent2 = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent2);
                break;
            case R.id.tv_edit:
                Intent intent3 = new Intent(getActivity(), UserInfoActivity.class);
                startActivity(intent3);
                break;
            case R.id.btn_logout:
                // commit writes synchronously, so the flag is already false on the next resume.
                // The visibility changes below match onResume's logged-out branch.
                SharedPreferences.Editor ed =getActivity().getSharedPreferences("sp_config", Context.MODE_PRIVATE).edit();
                ed.putBoolean("islogin", false);
                ed.commit();
                view_login.setVisibility(View.GONE);
                view_logout.setVisibility(View.VISIBLE);
                login.setVisibility(View.GONE);
                loginout.setVisibility(View.VISIBLE);
                break;
            case R.id.view_pushHistory:
                // Without a login, shows a prompt and opens the login screen. The break inside the
                // if keeps the case from going on to open the history screen.
                if(!getActivity().getSharedPreferences("sp_config", Context.MODE_PRIVATE).getBoolean("islogin", false)){
                    Utils.showToast(getActivity(), "请先登陆");
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    break;
                }

                Intent intent = new Intent(getActivity(), PushHistoryListActivity.class);
                startActivity(intent);
                break;
            case R.id.view_collect:
                // Same login gate as the push history row, leading to the favourites list when
                // logged in.
                if (!getActivity().getSharedPreferences("sp_config", Context.MODE_PRIVATE).getBoolean("islogin", false)) {
                    Utils.showToast(getActivity(), "请先登陆");
                    Intent intent1 = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent1);
                    break;
                }

                Intent intent1 = new Intent(getActivity(), CollectListActivity.class);
                startActivity(intent1);
                break;
        }
    }
}

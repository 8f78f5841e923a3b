package com.brivatec.app.shangcaigang.fragment;

/**
 * My publishes of one action_type: CollectFragment with MyAdd / DeletePublish.
 */
public class PushHistoryFragment extends CollectFragment {

    public PushHistoryFragment() {
        listUrl = "http://203.0.113.10:8086/API/MyAdd.ashx";
        listKey = "publish_list";
        deleteUrl = "http://203.0.113.10:8086/API/DeletePublish.ashx";
        deleteIdKey = "id";
    }

}

/*
 * Holds the app's shared constants: two server addresses and the relative API paths, each starting
 * with a slash; directory names; Intent and SharedPreferences keys; the field names and success
 * values used in server replies; two regular expressions; and small integer codes. Nothing is
 * computed here. Every value is a compile-time constant, so a change takes effect only when the
 * code that uses it is recompiled.
 */
package com.brivatec.app.shangcaigang.utils;

/**
 * 程序中的一些常量
 */
public class Constants {

	// 服务器地址
	public static final String URL = "http://down.vendor.example";

	// url地址
	public static final String URL_BASE = "http://203.0.113.28:8086";

	// 二手市场
	// 二手收藏列表
	public static final String URL_COLLECTION_LIST = "/API/MyCollection.ashx";
	// 删除二手市场收藏
	public static final String URL_DELETE_MARKET = "/API/DeleteCollection.ashx";

	// 添加收藏
	public static final String URL_ADDCOLLECTION = "/API/AddCollection.ashx";

	// 修改用户信息
	public static final String URL_UPDATEUSEWR = "/API/UpdateUser.ashx";

	// 搜索
	public static final String URL_SEARCH = "/API/Search.ashx";

	/**
	 * An identifier string, not a path, unlike the URL constants around it.
	 */
	public static final String SERVICE_UPDATE_VERSION = "service.updateversionservice";
	/** 检查版本的链接 */
	public static final String URL_CHECK_VERSION = "/getappinfo.aspx?appid=22";

	// 获取用户详情
	public static final String URL_GetUserDetail = "/API/GetUserDetail.ashx";

	/** 登录 */
	public static final String URL_LOGIN = "/api/Login.ashx";

	/** 小区列表 */
	public static final String URL_AREA_LIST = "/API/GetAreaList.ashx";

	/** 首页Viewpager滚动的图片列表 */
	public static final String URL_HOME_VIEWPGER = "/API/GetADList.ashx";

	/** 首页推荐列表 */
	public static final String URL_HOME_RECOMMEND = "/API/GetCommendList.ashx";

	/** 荐盘分类目录 */
	public static final String URL_SECONDARY_MARKET_CATEGORY = "/API/GetCategory.ashx";

	/** 荐盘分类产品列表 */
	public static final String URL_SECONDARY_MARKET_GOODS_LIST = "/API/GetSecMarkList.ashx";

	/** 荐盘分类产品详情 */
	public static final String URL_SECONDARY_MARKET_GOODS_INFO = "/API/GetSecMarkDetail.ashx";

	/** 添加二手市场产品 */
	public static final String URL_PUSH_SECONDARY_MARK_GOODS = "/API/AddSecoMarket.ashx";

	/** 便民服务列表 */
	public static final String URL_CONVENIENT_LIST = "/API/GetFacPeopleList.ashx";

	/** 便民服务详情 */
	public static final String URL_CONVENIENT_INFO = "/API/GetFacPeopleDetail.ashx";

	/** 律师调解列表 */
	public static final String URL_SOLICIT_LIST = "/api/GetLawyerLIst.ashx";

	/** 律师调解表详情 */
	public static final String URL_SOLICIT_INFO = "/api/GetLawyerDetail.ashx";

	/** 律师调解表详情网页链接 */
	public static final String URL_SOLICIT_WEB = "/api/lawyerinfo.aspx";

	/** 注册 */
	public static final String URL_REGISTER = "/api/Register.ashx";

	/** 搏金主列表 */
	public static final String URL_MONEY_LIST = "/API/GetLoanList.ashx";

	/** 搏金主详情 */
	public static final String URL_MONEY_INFO = "/API/GetLoanDetail.ashx";

	/** 鑫房宝列表 */
	public static final String URL_HOSE_LIST = "/API/GetHouseSaleList.ashx";

	/** 鑫房宝详情 */
	public static final String URL_HOSE_INFO = "/API/GetHouseSaleDetail.ashx";

	/** 同购特卖列表 */
	public static final String URL_DISCOUNT_LIST = "/API/GetComPreList.ashx";

	/** 同购特卖详情 */
	public static final String URL_DISCOUNT_INFO = "/API/GetComPreDetail.ashx";

	/** 快求职列表 */
	public static final String URL_JOB_LIST = "/API/GetJobList.ashx";

	/** 快求职详情 */
	public static final String URL_JOB_INFO = "/API/GetJobDetail.ashx";

	/** 用户反馈 */
	public static final String URL_REVIEWS = "/api/AddLayerForum.ashx";

	/** 下载文件保存目录 */
	public static final String DIR_DOWNLOADS = "download";
	/**
	 * Kept as bare names with no separators, so any caller must join them into a file path itself.
	 */
	public static final String DIR_BASE = "shangcai";
	public static final String DIR_IMG = "img";

	/** 便利服务发布--申请管家 */
	public static final String URL_HOSE_PEOPLE = "/api/GetFacPeople.ashx";
	/** 充值优惠 */
	public static final String URL_PAY_WAY = "/api/ChargeDiscount.ashx";
	/** 申请充值 */
	public static final String URL_PAY="/api/ApplyCharge.ashx";
	/** 访问统计 */
	public static final String URL_TONGJI="/API/AddVisitStatistics.ashx";
	/**修改用户信息*/
	public static final String URL_UPDATE_USER_INFO="/API/UpdateUser.ashx";
	
	/**
	 * Matches one character in the CJK Unified Ideographs block, U+4E00 to U+9FFF. It has no
	 * anchors or quantifier, so it suits find() rather than matches() on a whole string.
	 */
	public final static String MATCHER_WENZI = "[\\u4E00-\\u9FFF]";
	/**
	 * Anchored to the whole input: exactly eleven digits with a leading 1. For example,
	 * "13800000000" matches, while "23800000000" and any ten-digit string do not.
	 */
	public static final String MATCHER_PHONE = "^[1][0-9]{10}$";

	/** 历史发布列表 */
	public static final String URL_PUSH_HISTORY_LIST="/API/MyAdd.ashx";
	/** 修改密码  **/
	public static final String URL_USER_PSW="/API/UpdatePassWord.ashx";
	
	/** 添加房产出售信息 **/
	public static final String URL_PUSH_NEW_HOUSE = "/API/AddHouseSale.ashx";
	
	/** 添加录特卖 **/
	public static final String URL_PUSH_NEW_DISCOUNT = "/API/AddComPreferential.ashx";
	
	/** 添加搏金主 **/
	public static final String URL_PUSH_NEW_MONEY = "/API/AddLoan.ashx";
	
	/** 添加快求职 **/
	public static final String URL_PUSH_NEW_JOB = "/API/AddJob.ashx";
	
	/** 添加并发布便民服务 **/
	public static final String URL_PUSH_NEW_PEOPLE = "/api/AddFacPeople.ashx";
	
	/** 修改用户头像  **/
	public static final String URL_UpdateUserLogo = "/API/UpdateUserLogo.ashx";
	
	/** 删除各种历史发布 **/
	public static final String URL_DELETE_PUBLISH = "/API/DeletePublish.ashx";
	/*
	 * 程序内用到的一些键值对的Key
	 */
	// --------------------------------------------------

	/** Intent列表跳转到详情中用的KEY值 */
	public static final String SEARCH_INDEX = "Search_Index";

	/**
	 * Values stored under the SEARCH_INDEX key. They run from 1 to 6 with no repeats, so each list
	 * type has its own code and none of them is 0.
	 */
	public static final int SEARCH_INDEX_SERONKARY_MARKET = 1;

	public static final int SEARCH_INDEX_JOB = 2;

	public static final int SEARCH_INDEX_DISCUNT = 3;

	public static final int SEARCH_INDEX_HOUSE = 4;

	public static final int SEARCH_INDEX_DEBIT = 5;

	public static final int SEARCH_INDEX_CONVENIENT = 6;

	// 参数
	public static final int PAGE_SIZE = 10;
	// sharedpreferenced key
	public static final String SP_CONFIG = "sp_config";
	// 判断成功与否
	public static final String RESULT_STATE_KEY = "ret_code";
	// 返回信息
	public static final String RESULT_MSG_KEY = "ret_msg";
	/**
	 * A second pair of reply field names, separate from RESULT_STATE_KEY and RESULT_MSG_KEY above.
	 */
	public static final String RESULT_KEY = "res";
	public static final String RESULT_MSG= "msg";
	/**
	 * The success code is a String, so it must be compared with equals(), not ==, and not parsed
	 * as a number.
	 */
	public static final String RESULT_OK = "10000";
	public static final String OK = "1";
	// 主页面启动标示
	public static final String MAIN_INTENT_START_FLAG = "open_flag";
	// 老版本
	public static final String SP_KEY_OLD_VERSION = "old_version";
	// user info
	public static final String SP_KEU_USER_LOGIN_INFO = "user_info";
	// is login
	public static final String SP_KEY_ISLOGIN = "islogin";

	// 当前所在地的区域ID和区域名称
	public static final String SP_CURRENT_AREA_ID = "area_id";
	/**
	 * Written together with SP_CURRENT_AREA_ID so that the stored area id and name stay in step.
	 */
	public static final String SP_CURRENT_AREA_NAME = "area_name";

	/**
	 * Distinct values 0x1, 0x2 and 0x3, so whichever code comes back identifies the source that
	 * was used.
	 */
	public static final int START_BY_CAMERA = 0x2;
	public static final int START_BY_GALLERY = 0x1;
	public static final int START_BY_CAT = 0x3;

	/**
	 * Text rather than an int, so the leading zero is kept.
	 */
	public static final String UNIONPAY_MODE = "01";
}

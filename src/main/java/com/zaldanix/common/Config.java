/*
 * Builds every server endpoint address once, when the class is first loaded, by joining BASE with
 * a path equal to the field's own name. The appid and appkey fields beside them are added by
 * HttpUtils.postRequest to each POST. All fields are public statics, so any screen reads them
 * without an instance.
 */
package com.zaldanix.common;

/**
 * Server addresses. Every endpoint is BASE plus the field's own name; BASE comes from the system
 * property "zaldanix.server" and defaults to a server on this machine.
 */
public class Config {
    public static String BASE = System.getProperty("zaldanix.server", "http://localhost:8080/");

    /**
     * Sent with every postRequest, ahead of the caller's own parameters.
     */
    public static String appid = "zaldanix";
    public static String appkey = "zaldanix-android";

    //用户
    public static String sendunlimit = BASE + "sendunlimit";
    /**
     * Static fields initialise in textual order, so BASE must stay declared above these; moved
     * below them, each endpoint would start with null. Reassigning BASE later changes none of the
     * endpoints already built.
     */
    public static String send = BASE + "send";
    public static String nopassword = BASE + "nopassword";
    public static String signup = BASE + "signup";
    public static String userinfo = BASE + "userinfo";
    public static String change = BASE + "change";
    public static String headup = BASE + "headup";
    public static String stage = BASE + "stage";
    public static String stageview = BASE + "stageview";
    public static String hobby = BASE + "hobby";
    public static String hobbysave = BASE + "hobbysave";

    //课程
    public static String tag = BASE + "tag";
    /**
     * The path follows the field name exactly, so here it is classUrl with a capital U.
     */
    public static String classUrl = BASE + "classUrl";
    public static String classsearch = BASE + "classsearch";
    public static String hotall = BASE + "hotall";
    public static String liveall = BASE + "liveall";
    public static String recomall = BASE + "recomall";
    public static String coursePic = BASE + "coursePic";
    public static String classview = BASE + "classview";
    public static String classfocus = BASE + "classfocus";
    public static String classfav = BASE + "classfav";
    public static String classpay = BASE + "classpay";
    public static String classeva = BASE + "classeva";
    public static String classeva_add = BASE + "classeva_add";

    //专家
    public static String prolist = BASE + "prolist";
    public static String protag = BASE + "protag";
    public static String protop = BASE + "protop";
    public static String profocus = BASE + "profocus";
    public static String prodesc = BASE + "prodesc";
    public static String proclass = BASE + "proclass";
    public static String proeva = BASE + "proeva";
    public static String proeva_add = BASE + "proeva_add";
    public static String mineprofocus = BASE + "mineprofocus";

    //圈子
    public static String circlelist = BASE + "circlelist";
    public static String circlefocus = BASE + "circlefocus";
    public static String circleview = BASE + "circleview";
    public static String memberadd = BASE + "memberadd";
    public static String memberall = BASE + "memberall";
    public static String topicadd = BASE + "topicadd";
    public static String topicview = BASE + "topicview";
    public static String topicreply = BASE + "topicreply";
    public static String topiclike = BASE + "topiclike";
    public static String topicfav = BASE + "topicfav";
    public static String topicmine = BASE + "topicmine";
    public static String topicfocus = BASE + "topicfocus";

    //活动
    public static String activity = BASE + "activity";
    public static String activityview = BASE + "activityview";
    public static String activitydesc = BASE + "activitydesc";
    public static String activityeva = BASE + "activityeva";
    public static String eva_add = BASE + "eva_add";
    public static String activityapply = BASE + "activityapply";
    public static String getdefault = BASE + "getdefault";
    public static String applysave = BASE + "applysave";
    public static String mineactivity = BASE + "mineactivity";

    //咨询
    public static String consult = BASE + "consult";
    public static String consult_add = BASE + "consult_add";
    public static String consult_list = BASE + "consult_list";
    public static String consult_view = BASE + "consult_view";
    public static String consulteva = BASE + "consulteva";

    //发现
    public static String findpic = BASE + "findpic";
}

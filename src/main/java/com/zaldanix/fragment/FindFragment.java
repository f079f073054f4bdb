/*
 * Builds the "find" tab: a cycling banner, a live-course banner, category tags, an expert gallery
 * and a recommended-course list, all filled from one server request. onCreateView wires views and
 * click handlers, then starts InitAsyncTask, whose doInBackground calls getData to post the app
 * credentials and block until the response handler has stored the "data" object in the jsonObject
 * field. onPostExecute hands that object to setData on the main thread, which rebuilds the lists,
 * adapters and gallery. Pull-down refresh repeats the same task, and the lists backing the
 * adapters are shared between setData and the click handlers.
 */
package com.zaldanix.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.androiddevelop.cycleviewpager.lib.CycleViewPager;

import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zaldanix.adapter.CourseTypeAdapter;
import com.zaldanix.adapter.TagsAdapter;
import com.zaldanix.common.ADInfo;
import com.zaldanix.common.Config;
import com.zaldanix.common.Course;
import com.zaldanix.common.Expert;
import com.zaldanix.common.Tags;
import com.zaldanix.common.User;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.GridViewGallery;
import com.zaldanix.custom.ToolUntils;
import com.zaldanix.custom.ViewFactory;
import com.zaldanix.zaldanix.ConsultiveActivity;
import com.zaldanix.zaldanix.CourseActivity;
import com.zaldanix.zaldanix.CourseTagActivity;
import com.zaldanix.zaldanix.CourseTypeActivity;
import com.zaldanix.zaldanix.InterestsActivity;
import com.zaldanix.zaldanix.LoginActivity;
import com.zaldanix.zaldanix.ProfessorActivity;
import com.zaldanix.zaldanix.R;
import com.zaldanix.zaldanix.SearchActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose lists are rebuilt by setData and read by position in the click listeners, so each
 * list must stay in step with the adapter it backs.
 */
public class FindFragment extends Fragment {
    private GridView grid,expertGrid,mgrid; //课程分类图标
    private ImageView liveBanner;
    private ListView listView;     //重荐课程
    private CourseTypeAdapter courseListAdapter;
    /**
     * Backs courseListAdapter; the course list click reads the course id from this list by the
     * clicked row position.
     */
    private ArrayList<Course> list_recom=new ArrayList<Course>();
    /**
     * Filled from the "professor" array and passed to a fresh GridViewGallery on every load.
     */
    private ArrayList<Expert> list_expert=new ArrayList<Expert>();
    /**
     * Backs tagsAdapter: server tags first, then the two fixed tags that setData appends.
     */
    private ArrayList<Tags> data_list=new ArrayList<Tags>();
    private TagsAdapter tagsAdapter;
    private ViewGroup.LayoutParams layoutParams;
    /**
     * Written by the response handler inside getData and returned from it; it is null after a
     * failed request.
     */
    private JSONObject jsonObject;
    //刷新数据
    private PullToRefreshScrollView scrollView;
    private LinearLayout mLayout;
    //等待进度
    private CustomProgressDialog progressDialog=null;
    private TextView liveText;
    private TextView liveMore;
    /**
     * Kept so a refresh can remove the previously added gallery before adding a new one.
     */
    private GridViewGallery mGallery;
    private ImageView myImageView;
    /**
     * Id of the first live course, set by setData and sent by the live banner click; it stays null
     * until a load returns at least one live course.
     */
    private String courseId;

    /**
     * Inflates the tab, sizes the two banners, registers every listener and starts the first load,
     * then builds the cycling banner through initialize.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_find, container, false);
        progressDialog=ToolUntils.mask(getActivity());
        LinearLayout mView= (LinearLayout) view.findViewById(R.id.id_widget);
        mView.setFocusable(true);// 最后 焦点从去顶端
        mView.setFocusableInTouchMode(true);// 正在触摸
        mView.requestFocus();
        scrollView= (PullToRefreshScrollView) view.findViewById(R.id.id_scroll);
        liveBanner= (ImageView) view.findViewById(R.id.id_live_banner);
        liveText= (TextView) view.findViewById(R.id.id_live_text);
        listView=(ListView)view.findViewById(R.id.id_find_listView);
        liveMore= (TextView) view.findViewById(R.id.id_live_more);
        // The live banner's height is set from ToolUntils.getHeight with factor 1.7; the cycle
        // pager container below uses factor 2.7.
        int height=ToolUntils.getHeight(getActivity(),1.7f);
        ViewGroup.LayoutParams params1 = liveBanner.getLayoutParams();
        params1.height=height;
        liveBanner.setLayoutParams(params1);
        liveMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CourseTypeActivity.class);
                intent.putExtra("type","live");
                startActivity(intent);
            }
        });
        grid=(GridView)view.findViewById(R.id.id_category);
        mLayout= (LinearLayout) view.findViewById(R.id.ll_gallery);
        // onPostExecute is posted to the main thread, so it cannot run before onCreateView
        // returns; layoutParams, which setData needs, is therefore assigned by then.
        new InitAsyncTask().execute();
        // Shared with setData, which writes the computed list height into it on every load.
        layoutParams = listView.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.FILL_PARENT;
        //按下刷新后，刷新数据
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // setData empties the lists once the new data is in.
                new InitAsyncTask().execute();
            }
            // Pulling up loads nothing more; only pull-down reloads.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

            }
        });
        //课程列表点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), CourseActivity.class);
                // Index into list_recom, the same list the adapter shows, so the row position maps
                // straight to its course.
                intent.putExtra("courseId",list_recom.get(position).getId());
                startActivity(intent);
            }
        });
        TextView recomBtn= (TextView) view.findViewById(R.id.id_recom_more);
        recomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uid= User.uid(getActivity());
                // An empty uid means no logged-in user, so login opens instead of the interests
                // screen.
                if ("".equals(uid)){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(getActivity(), InterestsActivity.class);
                    intent.putExtra("params","Find");
                    startActivity(intent);
                }
            }
        });
        //搜索框
        ImageView search= (ImageView) view.findViewById(R.id.id_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("prev","find");
                startActivity(intent);
            }
        });
        //课程分类
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Tags tags=data_list.get(position);
               // The two fixed tags are told apart by their icon resource, not their position.
               // Example: with six server tags, cells 0–5 use icons a–f and cells 6 and 7 are the
               // fixed g and h tags.
               if (tags.getImage()==R.mipmap.icon_cate_g)
               {
                   Intent intent = new Intent(getActivity(), CourseTypeActivity.class);
                   intent.putExtra("type","live");
                   startActivity(intent);
               }else if (tags.getImage()==R.mipmap.icon_cate_h){
                   String uid= User.uid(getActivity());
                   if ("".equals(uid)){
                       Intent intent = new Intent(getActivity(), LoginActivity.class);
                       startActivity(intent);
                   }else {
                       Intent intent = new Intent(getActivity(), ConsultiveActivity.class);
                       startActivity(intent);
                   }
               }else
               {
                   // Server tags open the tag screen with their id and name.
                   Intent intent = new Intent(getActivity(), CourseTagActivity.class);
                   intent.putExtra("tag",tags.getTag_id());
                   intent.putExtra("tagname",tags.getTagname());
                   startActivity(intent);
               }
            }
        });
        //专家更多
        TextView moreBtn= (TextView) view.findViewById(R.id.id_expert_more);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfessorActivity.class);
                startActivity(intent);
            }
        });
        liveBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CourseActivity.class);
                // Carries courseId as it is when clicked; setData makes the banner unclickable
                // when no live course exists.
                intent.putExtra("courseId",courseId);
                startActivity(intent);
            }
        });
        FrameLayout frameLayout= (FrameLayout) view.findViewById(R.id.fragment_cycle_viewpager_content);
        int mheight=ToolUntils.getHeight(getActivity(),2.7f);
        ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
        params.height=mheight;
        frameLayout.setLayoutParams(params);
        // Runs after the container height is set, so the pager fills the resized frame.
        initialize();
        return view;
    }

    private void initViews() {
    }
    /**
     * Fills infos from imageUrls and builds the pager views with a copy of the last image in front
     * and a copy of the first at the end. For n infos this gives n+2 views, e.g. one URL gives
     * three. The wrap-around copies must be in place before setData, and setCycle must come first.
     */
    @SuppressLint("NewApi")
    private void initialize() {
        cycleViewPager = (CycleViewPager) getActivity().getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content);
        // infos and bannerviews are field lists that are never cleared, so each call appends to
        // them.
        for (int i = 0; i < imageUrls.length; i++) {
            ADInfo info = new ADInfo();
            info.setUrl(imageUrls[i]);
            info.setContent("图片-->" + i);
            infos.add(info);
        }
        // 将最后一个ImageView添加进来
        bannerviews.add(ViewFactory.getImageView(getActivity(), infos.get(infos.size() - 1).getUrl()));
        // The real images sit between the two wrap-around copies, at view positions 1 to n.
        for (int i = 0; i < infos.size(); i++) {
            bannerviews.add(ViewFactory.getImageView(getActivity(), infos.get(i).getUrl()));
        }
        // 将第一个ImageView添加进来
        bannerviews.add(ViewFactory.getImageView(getActivity(), infos.get(0).getUrl()));
        // 设置循环，在调用setData方法前调用
        cycleViewPager.setCycle(true);
        // Hands the views, their infos and the click listener to the pager.
        cycleViewPager.setData(bannerviews, infos, mAdCycleViewListener);
        //设置轮播
        if (infos.size()==1)
        {
            // With a single image, automatic turning is switched off.
            cycleViewPager.setWheel(false);
        }else
        {
            cycleViewPager.setWheel(true);
        }
        // 设置轮播时间
        cycleViewPager.setTime(8000);
        //设置圆点指示图标组居中显示
        cycleViewPager.setIndicatorCenter();
    }
    // 网络模拟数据
    private String[] imageUrls = new String[] {
            ""
    };
    /**
     * Looked up in the activity's framework FragmentManager, not this fragment's support one.
     */
    private CycleViewPager cycleViewPager;
    private List<ImageView> bannerviews = new ArrayList<ImageView>();
    private List<ADInfo> infos = new ArrayList<ADInfo>();
    // 轮播图点击事件
    private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {

        @Override
        public void onImageClick(ADInfo info, int position, View imageView) {
            if (cycleViewPager.isCycle()) {
                position = position - 1;
                Toast.makeText(getActivity(), "position-->" + info.getContent(),
                        Toast.LENGTH_SHORT).show();
            }

        }

    };
    /**
     * Runs on the task's background thread. SyncHttpClient blocks in post and calls the handler on
     * the same thread, so the callbacks have already written jsonObject when the return statement
     * reads it.
     */
    private JSONObject getData(){
        AsyncHttpClient client=new SyncHttpClient();
        RequestParams params=new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey",Config.appkey);
        // Only the appid and appkey from Config are sent; the reply carries everything the tab
        // shows.
        client.post(Config.findpic, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Only the "data" object is kept; setData reads every section from it.
                    jsonObject=response.getJSONObject("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request hides the progress dialog here and returns null, which setData
                // shows as the timeout toast.
                progressDialog.dismiss();
                jsonObject=null;
            }
        });
        return jsonObject;
    }
    //加载数据
    private void setData(JSONObject jsonObject) {
        // list_recom, data_list and list_expert back the shown views, so they are emptied here on
        // the main thread just before the new data is appended. A null argument only shows the
        // timeout toast and leaves the views as they were.
        try {
            // Null covers both a failed request and the offline case from onPreExecute, whose
            // request then fails.
            if (jsonObject==null)
            {
                Toast.makeText(getActivity(), "链接服务器超时", Toast.LENGTH_SHORT).show();
            }else {
                // Emptied only when new data exists, so a failed refresh keeps the old content.
                list_recom.clear();
                data_list.clear();
                list_expert.clear();
                //精彩推荐
                int[] icon={R.mipmap.icon_cate_a,R.mipmap.icon_cate_b,R.mipmap.icon_cate_c,R.mipmap.icon_cate_d,R.mipmap.icon_cate_e,R.mipmap.icon_cate_f,R.mipmap.icon_cate_g,R.mipmap.icon_cate_h};
                // Required by getJSONObject; if it is missing, the JSONException skips everything
                // below and the lists stay empty.
                JSONObject pic=jsonObject.getJSONObject("pic_url");
                String wholePic=pic.getString("pic_url");
                //课程标签
                String[] iconName={"饮食营养","医疗健康","育儿早教","家庭教育","热门话题","亲子社群","今日课程","你问我答"};
                // Server tags take icons from the start of icon, in response order; the last two
                // entries are for the fixed tags added after the list.
                JSONArray arrTag=jsonObject.getJSONArray("tags");
                for (int i=0;i<arrTag.length();i++)
                {
                    JSONObject tagObj=arrTag.getJSONObject(i);
                    // Tags hold name, id and icon resource; the icon is what the grid click tests.
                    Tags tags=new Tags(tagObj.getString("tag_name"),tagObj.getString("tag_id"),icon[i]);
                    data_list.add(tags);
                }
                JSONArray liveJson=jsonObject.getJSONArray("classLive");
                // Only the first live course is shown; with none, the banner gets the default
                // image and stops taking clicks.
                if (liveJson.length()>0) {
                    JSONObject live = liveJson.getJSONObject(0);
                    Glide.with(getActivity()).load(live.getString("img_url")).placeholder(R.mipmap.default_banner)
                            .into(liveBanner);
                    liveText.setText(live.getString("cr_theme"));
                    courseId = live.getString("cr_id");
                }else {
                    liveText.setText("暂无课程");
                    liveBanner.setClickable(false);
                    liveBanner.setImageResource(R.mipmap.default_banner);
                }
                //名师推荐
                JSONArray arrPro=jsonObject.getJSONArray("professor");
                // Each professor entry needs head, pf_id and pf_name, or the JSONException ends
                // the whole load.
                for (int i=0;i<arrPro.length();i++)
                {
                    JSONObject proObj=arrPro.getJSONObject(i);
                    Expert expert=new Expert();
                    expert.setProfile(proObj.getString("head"));
                    expert.setId(proObj.getString("pf_id"));
                    expert.setExpert(proObj.getString("pf_name"));
                    list_expert.add(expert);
                }
                JSONArray arrRecom=jsonObject.getJSONArray("classRecom");
                // Fields are read with getString, so a missing key throws and aborts the rest of
                // setData.
                for (int i=0;i<arrRecom.length();i++)
                {
                    JSONObject recomjsonObject=arrRecom.getJSONObject(i);
                    Course course=new Course();
                    course.setType(recomjsonObject.getString("cr_type"));
                    course.setId(recomjsonObject.getString("cr_id"));
                    course.setImage(recomjsonObject.getString("img_url"));
                    course.setTitle(recomjsonObject.getString("cr_theme"));
                    course.setTime(recomjsonObject.getString("cr_class_time"));
                    list_recom.add(course);
                }
                // A new adapter is built on every load over the same list_recom instance.
                courseListAdapter=new CourseTypeAdapter(getActivity(),R.layout.adapter_listview_coursetype,list_recom);
                listView.setAdapter(courseListAdapter);
                // A ListView inside a ScrollView does not measure its full height itself, so the
                // height from getListHeight is set explicitly to show all rows.
                int totalHeight = ToolUntils.getListHeight(listView);
                layoutParams.height = totalHeight;
                listView.setLayoutParams(layoutParams);
                //静态课程标签
                Tags tags=new Tags(iconName[6],"-1",icon[6]);
                data_list.add(tags);
                Tags tags1=new Tags(iconName[7],"-2",icon[7]);
                data_list.add(tags1);
                tagsAdapter=new TagsAdapter(getActivity(),R.layout.adapter_gridview_category,data_list);
                grid.setAdapter(tagsAdapter);
                // 刷新时移除上一次添加的专家列表
                if (mGallery != null) {
                    // Without this removal each refresh would stack another gallery in mLayout.
                    mLayout.removeView(mGallery);
                }
                // A new gallery is built from the freshly filled expert list each time.
                mGallery = new GridViewGallery(getActivity(),list_expert);
                LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mLayout.addView(mGallery,layoutparams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one load cycle: network check and dialog, blocking request, then filling the views on
     * the main thread.
     */
    class InitAsyncTask extends AsyncTask<Void,Void,JSONObject>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When offline, only a toast is shown; the task still runs doInBackground, and the
            // failed request leads to the timeout toast.
            if (!ToolUntils.isNetworkConnected(getActivity()))
            {
                Toast.makeText(getActivity(),"当前网络不可用",Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }else {
                progressDialog.show();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Returns getData's result, so a null here means the request failed.
            return getData();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // After the fragment has left its activity there is nothing to fill.
            if (getActivity() == null) {
                return;
            }
            // setData runs before the refresh is marked complete and before the dialog is
            // dismissed, so the views are already filled when the spinner stops.
            setData(jsonObject);
            // Ends the pull-to-refresh animation, whether the load succeeded or not.
            scrollView.onRefreshComplete();
            progressDialog.dismiss();
        }
    }
}

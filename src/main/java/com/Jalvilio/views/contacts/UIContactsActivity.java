/*
 * Shows four pull-down lists (GZ, FS, QZ, FJ) of people and groups, and returns the entries the
 * user marked as "@"-joined strings through the activity result. onCreate checks for a stored
 * token and a network connection, then ties each PullDownView to a FriendsAdapter built from a
 * ListBean list and starts a GZ_LOAD task. Tab clicks, pull-to-refresh and fetch-more all create a
 * setListsDataTask with a TaskType code. Its doInBackground fetches one page over HTTP through the
 * get*Data methods, and its onPostExecute merges that page into the list on the UI thread. FJ also
 * drives the Baidu LocationClient, whose listener writes latitude and longitude; getLocation reads
 * them after a fixed wait and reports failures through handler.
 */
package com.jalvilio.views.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.MapActivity;
import com.umeng.analytics.MobclickAgent;
import com.jalvilio.R;
import com.jalvilio.bean.friends.Friends;
import com.jalvilio.bean.groups.Group;
import com.jalvilio.bean.groups.Groups;
import com.jalvilio.myapp.MyApp;
import com.jalvilio.user.UserInfo;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.utils.GetNetWorkStatus;
import com.jalvilio.utils.UnicodeStringChangeUtil;
import com.jalvilio.views.answerquestion.PullDownView;
import com.jalvilio.views.atfriends.BeanForNearest;
import com.jalvilio.views.login.UILoginActivity;
import com.jalvilio.views.ts.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UIContactsActivity extends MapActivity implements View.OnClickListener,PullDownView.OnPullDownListener
{

	/** 静态变量 */
	/** 单例 */
	public static UIContactsActivity activity;
	
	/** 常量 */
	private final static int FRIENDS_TYPE_GZ = 0;
	private final static int FRIENDS_TYPE_FS = 1;
	private final static int FRIENDS_TYPE_FJ = 2;
	
	/**
	 * Tab indexes. currTabPage holds one of these, and each TaskType code is built from them.
	 */
	private final static int PAGE_GZ = 0;
	private final static int PAGE_FS = 1;
	private final static int PAGE_QZ = 2;
	private final static int PAGE_FJ = 3;
	
	/** 常量  */
	/** Handler更新数据 */
	private static final int MSG_LOAD_DATA = 0;  
    private static final int MSG_REFRESH = MSG_LOAD_DATA+1;  
    private static final int MSG_MORE = MSG_REFRESH+1; 
    
    /**
     * Each code is the page index times ten plus 0 for load, 1 for refresh or 2 for more; for
     * example QZ_MORE = 2 * 10 + 2 = 22. doInBackground and onPostExecute switch on these codes,
     * so they must stay distinct, which holds while each page adds less than ten.
     */
    private final class TaskType {
    	/** 关注 */
    	public static final int GZ_LOAD = PAGE_GZ * 10 + 0;
        public static final int GZ_FLUSH = GZ_LOAD + 1;
        public static final int GZ_MORE = GZ_FLUSH + 1;
    	/** 粉丝 */
        public static final int FS_LOAD = PAGE_FS * 10 + 0;
        public static final int FS_FLUSH = FS_LOAD + 1;
        public static final int FS_MORE = FS_FLUSH + 1;
        /** 群组 */
        public static final int QZ_LOAD = PAGE_QZ * 10 + 0;
        public static final int QZ_FLUSH = QZ_LOAD + 1;
        public static final int QZ_MORE = QZ_FLUSH + 1;
        /** 附近 */
        public static final int FJ_LOAD = PAGE_FJ * 10 + 0;
        public static final int FJ_FLUSH = FJ_LOAD + 1;
        public static final int FJ_MORE = FJ_FLUSH + 1;
    }

	
	/** 变量 */
	private MyApp app;
	
	/** 计算位置参数 */
	LocationManager loctionManager;
	
	Resources res;
	
	/**
	 * Set true by getLocation once both coordinates are nonzero, and never set back to false here.
	 */
	private boolean bSuccess = false;	  
	/**
	 * Written by the BDLocationListener callback and read on the task thread by getLocation and
	 * getFJData; 0.0 means no fix has arrived yet.
	 */
	double latitude = 0.0;
    double longitude = 0.0;
    
    /** 控件 */
    /** 关注 粉丝 群组 定位刷新 */
    private PullDownView pullDownViewGZ = null;
    private PullDownView pullDownViewFS = null;
    private PullDownView pullDownViewQZ = null;
    private PullDownView pullDownViewFJ = null;
    /** listView */
    private ListView listViewGZ;
    private ListView listViewFS;
    private ListView listViewQZ;
    private ListView listViewFJ;
    /** Adapter */
    private FriendsAdapter gzAdapter;
    private FriendsAdapter fsAdapter;
    private FriendsAdapter qzAdapter;
    private FriendsAdapter fjAdapter;
    
    private Button buttonBack = null;
	private Button buttonFinish = null;
	private RadioButton rButtonGZ = null;
	private RadioButton rButtonFS = null;
	private RadioButton rButtonQZ = null;
	private RadioButton rButtonFJ = null;

	/** 登录令牌 */
	private String token = null;
	
	/** 个人信息bean */
	private UserInfo user_info = null;
	/** 当前页面 */
	private int currTabPage = 0;
	
	/** bean */
	private ListBean gzListBean = null;
	private ListBean fsListBean = null;
	private ListBean qzListBean = null;
	private ListBean fjListBean = null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		/** 初始化百度定位 */
		loctionManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        // Created before the token check, so onDestroy can stop it on every path.
        mLocClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Asks for bd09ll coordinates, network-first priority and a 5000 ms scan span; the
        // listener keeps only non-null fixes.
        option.setCoorType("bd09ll");
        option.setPriority(LocationClientOption.NetWorkFirst);// 设置定位优先级
        option.setProdName("LocationDemo");
        option.setScanSpan(5000);
        mLocClient.setLocOption(option);
        mLocClient.registerLocationListener(new BDLocationListener()
        {
            @Override
            public void onReceiveLocation(BDLocation location)
            {
                if (location != null)
                {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
            }

            @Override
            public void onReceivePoi(BDLocation arg0)
            {
            }
        });
        loctionManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        
		// Published before the token check, so it is set even when the activity closes at once for
		// lack of a login.
		activity = this;
		setContentView(R.layout.views_lgl_at_friends);
        
		/* 屏蔽掉Finish按钮 */
		buttonFinish = (Button) findViewById(R.id.at_friends_button_finish);
		buttonFinish.setVisibility(View.GONE);
		
        // app.result carries the count from Controller.getCount to the GZ_LOAD branch of
        // onPostExecute.
        app = (MyApp)getApplication();
        
        res = getResources();
        
        /** findViews */
        findViews();
        
        /** 获取用户token */
        token = getSharedPreferences("user_info", MODE_PRIVATE).getString("token", null);
        
        if( token == null || "".equals(token) )
        {
    		Toast.makeText(this, "没有获取到登录信息，请重新登陆!", Toast.LENGTH_SHORT).show();
    	    Intent intent = new Intent(this,UILoginActivity.class);
            startActivity(intent);
        	
            // finish runs on its own thread after a zero sleep, once the login screen has been
            // started. On this path none of the beans, adapters or list settings are created, so
            // they stay null.
            new Thread(){

    			@Override
    			public void run()
    			{
    				try
    				{
    					Thread.sleep(0);
    					UIContactsActivity.this.finish();
    					
    				}
    				catch (Exception e)
    				{
    					e.printStackTrace();
    				}
    			}
            	
            }.start();
        }
        else
        {
        	
        	// When offline, only the dialog is shown and no list state is built; its button ends
        	// the whole process with System.exit(0).
        	if ( !GetNetWorkStatus.WorkStatus(this) )
    		{
    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    			alertDialog.setTitle("网络错误");
    			alertDialog.setMessage("本应用需要联网才能继续运行，请您确认已经打开网络连接！");
    			alertDialog.setPositiveButton("点我退出本应用", new DialogInterface.OnClickListener()
    			{
    				@Override
    				public void onClick(DialogInterface dialog, int which)
    				{
    					dialog.dismiss();
    					System.exit(0);
    				}
    			});
    			/* 列表未建立：不能用返回键关掉对话框后继续操作 */
    			alertDialog.setCancelable(false);
    			alertDialog.create().show();
    		}
    		else
    		{
    			/** 关注 新 按钮提醒 */
    			img_new = res.getDrawable(R.drawable.mwd_new);
    			// Bounds run from -7 to the minimum height minus 5; for example, a 20 px tall
    			// drawable spans y = -7 to 15. The GZ_LOAD branch shows this badge on rButtonGZ
    			// when app.result.follow is positive.
    			img_new.setBounds(0, -7, img_new.getMinimumWidth(), img_new.getMinimumHeight()-5);// 设置边界
    			/** 初始化bean */
    			gzListBean = new ListBean();
    			fsListBean = new ListBean();
    			qzListBean = new ListBean();
    			fjListBean = new ListBean();
    			/** adapter */ 
    	        gzAdapter = new FriendsAdapter(this, gzListBean.list);
    	        fsAdapter = new FriendsAdapter(this, fsListBean.list);
    	        qzAdapter = new FriendsAdapter(this, qzListBean.list);
    	        fjAdapter = new FriendsAdapter(this, fjListBean.list);
    	        /** adapterView setListener */
    	        pullDownViewGZ.setOnPullDownListener(this);
    	        // Each view gets its own bean's pageCount, the same value doInBackground uses as
    	        // the request count.
    	        pullDownViewGZ.setItemNumVerPage(gzListBean.pageCount);
    			pullDownViewFS.setOnPullDownListener(this);
    	        pullDownViewFS.setItemNumVerPage(fsListBean.pageCount);
    	        pullDownViewQZ.setOnPullDownListener(this);
    	        pullDownViewQZ.setItemNumVerPage(qzListBean.pageCount);
    	        pullDownViewFJ.setOnPullDownListener(this);
    	        pullDownViewFJ.setItemNumVerPage(fjListBean.pageCount);
    	        /** adapterView setAdapter */
    			listViewGZ.setAdapter(gzAdapter);
    			listViewFS.setAdapter(fsAdapter);
    			listViewQZ.setAdapter(qzAdapter);
    			listViewFJ.setAdapter(fjAdapter);
    			/*屏蔽item的背景颜色*/
    			listViewGZ.setDrawSelectorOnTop(false);
    			listViewFS.setDrawSelectorOnTop(false);
    			listViewQZ.setDrawSelectorOnTop(false);
    			listViewFJ.setDrawSelectorOnTop(false);
    			/*使用自定义的Listview背景*/
    			Resources res = getResources();  
    			listViewGZ.setDivider(res.getDrawable(R.drawable.shape)); 
    			listViewGZ.setDividerHeight(1);
    			listViewGZ.setSelector(R.drawable.shape);
    			
    			listViewFS.setDivider(res.getDrawable(R.drawable.shape)); 
    			listViewFS.setDividerHeight(1);
    			listViewFS.setSelector(R.drawable.shape);
    			
    			listViewQZ.setDivider(res.getDrawable(R.drawable.shape)); 
    			listViewQZ.setDividerHeight(1);
    			listViewQZ.setSelector(R.drawable.shape);
    			
    			listViewFJ.setDivider(res.getDrawable(R.drawable.shape)); 
    			listViewFJ.setDividerHeight(1);
    			listViewFJ.setSelector(R.drawable.shape);
    			/** 显示关注 */
    			rButtonGZ.setChecked(true);
    			pullDownViewGZ.setVisibility(View.VISIBLE);
    			pullDownViewFS.setVisibility(View.GONE);
    			pullDownViewQZ.setVisibility(View.GONE);
    			pullDownViewFJ.setVisibility(View.GONE);
    			/** PullView setAuto */
    			pullDownViewGZ.enableAutoFetchMore(true, 1);  
    			pullDownViewFS.enableAutoFetchMore(true, 1);  
    			pullDownViewQZ.enableAutoFetchMore(true, 1);  
    			pullDownViewFJ.enableAutoFetchMore(true, 1);
    	        /** 启动 */
            	new setListsDataTask(TaskType.GZ_LOAD).execute();
            	
    		}  
        }
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Listeners are attached on resume and removed on pause, so clicks are ignored while the
		// activity is paused.
		addOnClickListener();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		removeOnClickListener();
		MobclickAgent.onPause(this);
	}
	
	@Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The client is set to null as well as stopped, so a task still running getLocation skips
        // its location branch.
        if (mLocClient != null && mLocClient.isStarted())
        {
            mLocClient.stop();
            mLocClient = null;
        }
    }
	
	/**
	 * 控件初始化
	 */
	private void findViews()
	{
		/** 关注 粉丝 群组 视图 */
		pullDownViewGZ = (PullDownView)findViewById(R.id.at_friends_pulldown_listview_gz);
		pullDownViewFS = (PullDownView)findViewById(R.id.at_friends_pulldown_listview_fs);
		pullDownViewQZ = (PullDownView)findViewById(R.id.at_friends_pulldown_listview_qz);
		pullDownViewFJ = (PullDownView)findViewById(R.id.at_friends_pulldown_listview_fj);
		/** 关注 粉丝 群组 视图  */
		listViewGZ = pullDownViewGZ.getListView();
		listViewFS = pullDownViewFS.getListView();
		listViewQZ = pullDownViewQZ.getListView();
		listViewFJ = pullDownViewFJ.getListView();
		/** 禁用附近的 foot */
		pullDownViewFJ.unableFooterView();
		
		buttonBack = (Button) findViewById(R.id.at_friends_button_back);
		// Looks up the same view that onCreate has already hidden.
		buttonFinish = (Button) findViewById(R.id.at_friends_button_finish);
		rButtonGZ = (RadioButton) findViewById(R.id.at_friends_radiobutton_gz);
		rButtonFS = (RadioButton) findViewById(R.id.at_friends_radiobutton_fs);
		rButtonQZ = (RadioButton) findViewById(R.id.at_friends_radiobutton_qz);
		rButtonFJ = (RadioButton) findViewById(R.id.at_friends_radiobutton_fj);
	}

	/**
	 * 添加OnClickListener
	 */
	private void addOnClickListener()
	{
		buttonBack.setOnClickListener(this);
		buttonFinish.setOnClickListener(this);
		rButtonGZ.setOnClickListener(this);
		rButtonFS.setOnClickListener(this);
		rButtonQZ.setOnClickListener(this);
		rButtonFJ.setOnClickListener(this);
	}

	/**
	 * 移除OnClickListener
	 */
	private void removeOnClickListener()
	{
		buttonBack.setOnClickListener(null);
		buttonFinish.setOnClickListener(null);
		rButtonGZ.setOnClickListener(null);
		rButtonFS.setOnClickListener(null);
		rButtonQZ.setOnClickListener(null);
		rButtonFJ.setOnClickListener(null);
	}

	
	@Override
	public void onClick(View v)
	{
		Intent intent;
		
		switch( v.getId() )
		{
			case R.id.at_friends_button_back:
				// Closes without setResult, so the caller gets Android's default RESULT_CANCELED.
				finish();
				break;
			// Builds three strings from the is_select flags. For example, with GZ id 12 named A
			// and QZ id 5 named B selected, id is "@12", group is "@5" and name is "@A@B".
			case R.id.at_friends_button_finish:
				//返回到输入界面. 通过setResult()传递
	            intent = new Intent();
	            
	            /**组成格式化数据*/
	            List<FriendsBean> listTemp = new ArrayList<FriendsBean>();
	            // Order is GZ, FS, FJ, and QZ is added only after the id loop, so group ids stay
	            // out of id while group names still join name, at its end.
	            listTemp.addAll(gzListBean.list);
	            listTemp.addAll(fsListBean.list);
	            listTemp.addAll(fjListBean.list);

	    		StringBuilder nameStr = new StringBuilder("");
	    	    StringBuilder idStr = new StringBuilder("");
	    	    StringBuilder groupStr = new StringBuilder("");
	    		/** id */
	    		for(int i = 0,len = listTemp.size();i<len;i++)
	    		{
	    			FriendsBean bean = listTemp.get(i);
	    			if( bean.is_select )
	    			{
	    				idStr.append("@");
	    				idStr.append(bean.id);
	    			}
	    		}
	    		/** 圈子 */
	    		for(int i = 0,len = qzListBean.list.size();i<len;i++)
	    		{
	    			FriendsBean bean = qzListBean.list.get(i);
	    			if( bean.is_select )
	    			{
	    				groupStr.append("@");
	    				groupStr.append(bean.id);
	    			}
	    		}
	    		listTemp.addAll(qzListBean.list);
	    		/**  格式化 返回字符串 */
	    		for(int i = 0,len = listTemp.size();i<len;i++)
	    		{
	    			FriendsBean bean = listTemp.get(i);
	    			if( bean.is_select )
	    			{
	    				nameStr.append("@");
	    				nameStr.append(bean.name);
	    			}
	    		}
	    		
	            // Each extra is an empty string when nothing was selected.
	            intent.putExtra("name", nameStr.toString());
	            intent.putExtra("id", idStr.toString() );
	            intent.putExtra("group", groupStr.toString() );
	            
	            setResult(RESULT_OK,intent);
	            finish();
				break;
			// Each tab branch shows one view, records currTabPage and fetches only when its list
			// is empty. A tab whose fetch returned nothing therefore fetches again on every visit.
			case R.id.at_friends_radiobutton_gz:
				
				pullDownViewGZ.setVisibility(View.VISIBLE);
				pullDownViewFS.setVisibility(View.GONE);
				pullDownViewQZ.setVisibility(View.GONE);
				pullDownViewFJ.setVisibility(View.GONE);
				
				currTabPage = PAGE_GZ;
				
				/** 首次查询	 */
				if( gzListBean.list != null  &&  gzListBean.list.size()==0 )
				{
					pullDownViewGZ.showHeaderView();
					
					new setListsDataTask(TaskType.GZ_FLUSH).execute();
				}
				break;
			case R.id.at_friends_radiobutton_fs:
				
				// Choosing any tab other than GZ removes the badge that GZ_LOAD may have set.
				rButtonGZ.setCompoundDrawables(null, null, null, null);// 去除 提醒
				
				pullDownViewGZ.setVisibility(View.GONE);
				pullDownViewFS.setVisibility(View.VISIBLE);
				pullDownViewQZ.setVisibility(View.GONE);
				pullDownViewFJ.setVisibility(View.GONE);
				
				currTabPage = PAGE_FS;
				
				if( fsListBean.list != null  &&  fsListBean.list.size()==0 )
				{
					pullDownViewFS.showHeaderView();
					
					new setListsDataTask(TaskType.FS_FLUSH).execute();
				}
				
				break;
			case R.id.at_friends_radiobutton_qz:
				
				rButtonGZ.setCompoundDrawables(null, null, null, null);// 去除 提醒
				
				pullDownViewGZ.setVisibility(View.GONE);
				pullDownViewFS.setVisibility(View.GONE);
				pullDownViewQZ.setVisibility(View.VISIBLE);
				pullDownViewFJ.setVisibility(View.GONE);
				
				currTabPage = PAGE_QZ;
				
				if( qzListBean.list != null  &&  qzListBean.list.size()==0 )
				{
					pullDownViewQZ.showHeaderView();
					
					new setListsDataTask(TaskType.QZ_FLUSH).execute();
				}
				
				break;
			case R.id.at_friends_radiobutton_fj:
				
				rButtonGZ.setCompoundDrawables(null, null, null, null);// 去除 提醒
				
				pullDownViewGZ.setVisibility(View.GONE);
				pullDownViewFS.setVisibility(View.GONE);
				pullDownViewQZ.setVisibility(View.GONE);
				pullDownViewFJ.setVisibility(View.VISIBLE);
				
				currTabPage = PAGE_FJ;
				
				if( fjListBean.list != null  &&  fjListBean.list.size()==0 )
				{
					pullDownViewFJ.showHeaderView();
					
					new setListsDataTask(TaskType.FJ_FLUSH).execute();
				}
				
				break;
			default:
				break;
		}
	}

	/**
	 * 
	 * 关注数据
	 * @param index 开始位置
	 * @param pageSize 每页大小
	 */
	private List<FriendsBean> getGZData(int index, int pageSize)
	{
		/** 定义接受容器 */
		List<FriendsBean> listGZ = new ArrayList<FriendsBean>();
		
		String jsonGZStr = null;
		try
		{
			/** 准备发送数据 */
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", token);
			// Sends type "0"; getFSData sends "1", which is the only difference between their
			// requests.
			map.put("type", "0");
			map.put("start_at", String.valueOf(index));
			map.put("count", String.valueOf(pageSize));

			/** 发送读取json的请求 */
			jsonGZStr = ConnectServer.getJSON(map, "http://friends-api.example/friends.html");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// A literal "null" body is treated the same as no body.
		if( jsonGZStr == null || "".equals(jsonGZStr) || "null".equals(jsonGZStr) )
		{
			Log.i("error", "获取关注json失败，jsonGZStr="+ jsonGZStr);
		}
		else
		{
			// A malformed body throws from parseObject; it is not caught here, so the exception
			// reaches doInBackground.
			Friends friends = JSON.parseObject(jsonGZStr, Friends.class);
			
			if( friends.error_code == 0 ) 
			{
				if( friends.users!=null && friends.users.size()>0 )
				{
					int len = friends.users.size();
					for(int i=0;i<len;i++)
				    {
						// GZ entries are built with 1 as the fifth argument, where getFSData uses
						// 2.
						UserInfo userInfoTemp = friends.users.get(i);
						/** 返回的list */
						listGZ.add(new FriendsBean(userInfoTemp.name, userInfoTemp.school, userInfoTemp.profile_img_small_url, userInfoTemp.id, 1, userInfoTemp.relationship));
				    }
				}
			}
		}
		
		return listGZ;
	}
	
	/**
	 * 
	 * 粉丝数据
	 * @param index 开始位置
	 * @param pageSize 每页大小
	 * 
	 */
	private List<FriendsBean> getFSData(int index, int pageSize)
	{
		/** 定义接受容器 */
		List<FriendsBean> listFS = new ArrayList<FriendsBean>();
		
		String jsonFSStr = null;
		try
		{
			/** 准备发送数据 */
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", token);
			map.put("type", "1");
			map.put("start_at", String.valueOf(index));
			map.put("count", String.valueOf(pageSize));

			/** 发送读取json的请求 */
			jsonFSStr = ConnectServer.getJSON(map, "http://friends-api.example/friends.html");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if( jsonFSStr == null || "".equals(jsonFSStr) || "null".equals(jsonFSStr) )
		{
			Log.i("error", "获取粉丝json失败，jsonFSStr="+ jsonFSStr);
		}
		else
		{
			Friends friends = JSON.parseObject(jsonFSStr, Friends.class);
			if( friends.error_code == 0 ) 
			{
				if( friends.users!=null && friends.users.size()>0 )
				{	
					int len = friends.users.size();
					for(int i=0;i<len;i++)
				    {
						UserInfo userInfoTemp = friends.users.get(i);
						/** 返回的list */
						listFS.add(new FriendsBean(userInfoTemp.name, userInfoTemp.school, userInfoTemp.profile_img_small_url, userInfoTemp.id, 2, userInfoTemp.relationship));
				    }
				}
			}
		}
		
		return listFS;
	}
	
	/**
	 * 圈子数据
	 * @param index 开始位置
	 * @param pageSize 每页大小
	 */
	private List<FriendsBean> getQZData(int index, int pageSize)
	{
		/** 定义接受容器 */
		List<FriendsBean> listQZ = new ArrayList<FriendsBean>();
		
		String jsonQZStr = null;
		try
		{
			/** 准备发送数据 */
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", token);
			map.put("start_at", String.valueOf(index));
			map.put("count", String.valueOf(pageSize));

			/** 发送读取json的请求 */
			jsonQZStr = ConnectServer.getJSON(map, "http://friends-api.example/groups.html");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if( jsonQZStr == null || "".equals(jsonQZStr) || "null".equals(jsonQZStr) )
		{
			Log.i("error", "获取群组json失败，jsonQZStr="+ jsonQZStr);
		}
		else
		{
			Groups groups = JSON.parseObject(jsonQZStr, Groups.class);
			if( groups.error_code == 0 ) 
			{
				if( groups.groups!=null && groups.groups.size()>0 )
				{
					int len = groups.groups.size();
					for(int i=0;i<len;i++)
				    {
						Group groupTemp = groups.groups.get(i);
						/** 返回的list */
						listQZ.add(new FriendsBean(groupTemp.group_name, "已有"+groupTemp.group_count+"名同学", "", groupTemp.group_id, true ));
				    }
				}
			}
		}
		
		return listQZ;
	}

	/**
	 * 
	 * 附近数据
	 * @param index 开始位置
	 * @param pageSize 每页大小
	 */
	private List<FriendsBean> getFJData(int index, int pageSize)
	{
		/** 定义接受容器 */
		List<FriendsBean> listFJ = new ArrayList<FriendsBean>();
		
		SharedPreferences userInfo = this.getSharedPreferences("user_info", MODE_PRIVATE);
		String user_id = userInfo.getString("user_id", null);
		
		if( user_id!=null )
		{
    		//获取相关用户经纬度 
    		getLocation();
    		
    		if( bSuccess )
    		{
    			
    			Map<String, String> mapForUpdateStr = new HashMap<String, String>();
	        	mapForUpdateStr.put("user_id", user_id );
	        	mapForUpdateStr.put("lat", String.valueOf(latitude) );
	        	mapForUpdateStr.put("lon",  String.valueOf(longitude) );
	        	
	        	String updateUserInfoStr = null;
	        	try
	        	{
					updateUserInfoStr = ConnectServer.getJSON(mapForUpdateStr,
					    "http://geo-api.example/api/location/update");
	        	}
	        	catch (Exception e1)
	        	{
	        		e1.printStackTrace();
	        	}
	        	if( updateUserInfoStr != null && !"".equals(updateUserInfoStr) && !"null".equals(updateUserInfoStr) )
    			{
    				// Defaults to -1, so a body without a readable error_code is handled like any
    				// code other than 1.
    				int error_code = -1;
    				try
    				{
	                    error_code = new JSONObject(updateUserInfoStr).getInt("error_code");
    				}
    				catch (JSONException e)
    				{
	                    e.printStackTrace();
    				}
    				// For example, a first reply with code 0 leads to a second identical update; a
    				// first reply with code 1 ends here with an empty list.
    				if (error_code != 1)
    				{
    				    // 更新位置
    				    /** 准备发送数据 */
    					Map<String, String> mapForUpdateStr1 = new HashMap<String, String>();
    				    mapForUpdateStr1.put("user_id", user_id );
    				    mapForUpdateStr1.put("lat", String.valueOf(latitude) );
    				    mapForUpdateStr1.put("lon",  String.valueOf(longitude) );
    				    String updateUserInfoStr1 = null;
    				    try
    				    {
                            updateUserInfoStr1 = ConnectServer.getJSON(mapForUpdateStr1,
                                "http://geo-api.example/api/location/update");
    				    }
    				    catch (Exception e1)
    				    {
                            e1.printStackTrace();
    				    }
                        if( updateUserInfoStr1 != null && !"".equals(updateUserInfoStr1) && !"null".equals(updateUserInfoStr1) )
                        {
                            int error_code1 = -1;
                            try
                            {
                                error_code1 = new JSONObject(updateUserInfoStr1).getInt("error_code");
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            if (error_code1 == 0)
                            {
                                Log.i("success", "更新用户位置成功");
                                Map<String, String> mapForNearest = new HashMap<String, String>();
                                mapForNearest.put("user_id", user_id );
                                mapForNearest.put("token", token );
                                mapForNearest.put("lat", String.valueOf(latitude) );
                                mapForNearest.put("lon",  String.valueOf(longitude) );
                                String nearestJsonStr = null ;
                                try
                                {
                                    nearestJsonStr = ConnectServer.getJSON(mapForNearest, "http://geo-api.example/api/location/nearest");
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                if (nearestJsonStr != null && !"".equals(nearestJsonStr) && !"null".equals(nearestJsonStr))
                                {
                                    // Unicode escapes are turned into text before the body is
                                    // parsed as an array.
                                    nearestJsonStr = UnicodeStringChangeUtil.unicodeToString(nearestJsonStr);
                                    List<BeanForNearest> beanForNearestList = JSON.parseArray(nearestJsonStr, BeanForNearest.class);
                                    if ( beanForNearestList != null)
                                    {
                                        int size = beanForNearestList.size();
                                        for (int i = 0; i < size; i ++)
                                        {
                                            BeanForNearest beanForNearestTemp = beanForNearestList.get(i);
                                            // Null entries and entries without userinfo are
                                            // skipped, not added as blanks.
                                            if ( beanForNearestTemp!=null && beanForNearestTemp.userinfo!=null )
                                            {
                                                FriendsBean atFriBean = new FriendsBean(
                                                    beanForNearestTemp.userinfo.name, beanForNearestTemp.userinfo.school,
                                                    beanForNearestTemp.userinfo.profile_img_small_url, beanForNearestTemp.user_id + "", beanForNearestTemp.getDist());
                                                listFJ.add(atFriBean);
                                            }
                                        }
                                    }
                                    
                                }
                            }
                            else
                            {
                                Log.i("success", "更新用户位置失败" + updateUserInfoStr1);
                            }
                        }
                        else
                        {
                            Log.i("success", "更新用户位置失败" + updateUserInfoStr1);
                        }
    				}
    			}
    		}
		}
		
		return listFJ;
	}
	
	
	/**
	 * A pull-down refresh runs the FLUSH task of whichever tab is current.
	 */
	@Override
	public void onRefresh()
	{
		/** 刷新 */
		switch( currTabPage )
		{
			/** 关注 粉丝 群组 附近 */
			case PAGE_GZ: new setListsDataTask(TaskType.GZ_FLUSH).execute(); break;
			case PAGE_FS: new setListsDataTask(TaskType.FS_FLUSH).execute(); break;
			case PAGE_QZ: new setListsDataTask(TaskType.QZ_FLUSH).execute(); break;
			case PAGE_FJ: new setListsDataTask(TaskType.FJ_FLUSH).execute(); break;
			default: break;
		}
	}


	/**
	 * Fetch-more runs the MORE task of the current tab; the page offset comes from that bean's
	 * currPage.
	 */
	@Override
	public void onMore()
	{
		switch( currTabPage )
		{
			/** 关注 粉丝 群组 附近 */
			case PAGE_GZ: new setListsDataTask(TaskType.GZ_MORE).execute(); break;
			case PAGE_FS: new setListsDataTask(TaskType.FS_MORE).execute();  break;
			case PAGE_QZ: new setListsDataTask(TaskType.QZ_MORE).execute(); break;
			case PAGE_FJ: new setListsDataTask(TaskType.FJ_MORE).execute(); break;
			default: break;
		}
	}
	
	/* 关注 新 按钮提醒 */
	Drawable img_new;
	
	/** 任务 */
	private class setListsDataTask extends AsyncTask<Integer, Integer, Integer>
	{
		private int type = -1; 
		
	    public setListsDataTask( int type )
	    {
	    	this.type = type;
	    }
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes the write visible to
		 * the UI thread.
		 */
		private List<FriendsBean> beanList;

		@Override
		protected Integer doInBackground(Integer... params)
		{
			switch(type)
			{
				/** 关注 */
				case TaskType.GZ_LOAD:
					// GZ_LOAD has no break, so it fetches the count into app.result and then falls
					// into the GZ_FLUSH page-zero fetch.
					app.result = Controller.getCount(token, UIContactsActivity.this);
				case TaskType.GZ_FLUSH:
					// GZ starts currPage at 0 and adds one after the fetch, while the other tabs
					// set it to 1. Both leave it at 1, so with pageCount 10 the next MORE requests
					// start_at 10, then 20.
					gzListBean.currPage = 0;
					beanList = getGZData(0, gzListBean.pageCount);
					gzListBean.currPage++;
					break;
				case TaskType.GZ_MORE:
					// Returns the page size so onPostExecute can tell whether more pages exist.
					beanList = getGZData(gzListBean.currPage*gzListBean.pageCount, gzListBean.pageCount);
					gzListBean.currPage++;
					/* 返回本次加载条数，用于判断是否还有更多 */
					return beanList.size();
				/** 粉丝 */
				case TaskType.FS_LOAD:
				case TaskType.FS_FLUSH:
					fsListBean.currPage = 1;
					beanList = getFSData(0, fsListBean.pageCount);
					break;
				case TaskType.FS_MORE:
					beanList = getFSData(fsListBean.currPage*fsListBean.pageCount, fsListBean.pageCount);
					fsListBean.currPage++;
					return beanList.size();
				/** 群组 */
				case TaskType.QZ_LOAD:
				case TaskType.QZ_FLUSH:
					qzListBean.currPage = 1;
					beanList = getQZData(0, qzListBean.pageCount);
					break;
				case TaskType.QZ_MORE:
					beanList = getQZData(qzListBean.currPage*qzListBean.pageCount, qzListBean.pageCount);
					qzListBean.currPage++;
					return beanList.size();
				/** 附近 */
				case TaskType.FJ_LOAD:
				case TaskType.FJ_FLUSH:
					fjListBean.currPage = 1;
					beanList = getFJData(0, fjListBean.pageCount);
					break;
				case TaskType.FJ_MORE:
					// FJ_MORE breaks rather than returning the size, so onPostExecute receives 0
					// for it.
					beanList = getFJData(fjListBean.currPage*fjListBean.pageCount, fjListBean.pageCount);
					fjListBean.currPage++;
					break;
			}
			
			// LOAD and FLUSH paths return 0; their onPostExecute branches do not read it.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			
			switch( type )
		    {
				// Replaces the GZ list. When the fetched follow count is positive, it shows the
				// badge and calls resetCount on a new thread to keep network work off the UI
				// thread.
				case TaskType.GZ_LOAD: 
					gzListBean.list.clear();
					gzListBean.list.addAll(beanList);
					if( app.result != null )
					{
						if(app.result.follow > 0)
						{
							rButtonGZ.setCompoundDrawables(null, null, img_new, null);
							new Thread(){

								@Override
								public void run()
								{
									Controller.resetCount(2, token, UIContactsActivity.this);
								}
								
							}.start();
						}
						else
						{
							rButtonGZ.setText("关注");
						}
					}
            		
	            	gzAdapter.notifyDataSetChanged();
					pullDownViewGZ.notifyDidLoad();
					break;
				case TaskType.GZ_FLUSH:
					gzListBean.list.clear();
					gzListBean.list.addAll(beanList);
					gzAdapter.notifyDataSetChanged();
					pullDownViewGZ.notifyDidRefresh();
					break;
				case TaskType.GZ_MORE:
					gzListBean.list.addAll(beanList);
					// The literal 10, not pageCount, decides the end. A page of 7 items removes
					// the footer and shows the toast, while a full page of 10 re-arms fetch-more.
					if( result.intValue()<10 )
					{
						pullDownViewGZ.removeFooterView();
						Toast.makeText(UIContactsActivity.this, "暂时没有更多信息", Toast.LENGTH_SHORT).show();
					}
					else
					{
						pullDownViewGZ.notifyDidMore();
					}
					// Called after the footer change, so the adapter redraws once with the
					// appended rows.
					gzAdapter.notifyDataSetChanged();
					break;
				case TaskType.FS_LOAD:
					fsListBean.list.clear();
					fsListBean.list.addAll(beanList);
					fsAdapter.notifyDataSetChanged();
					pullDownViewFS.notifyDidLoad();
					break;
				case TaskType.FS_FLUSH:
					fsListBean.list.clear();
					fsListBean.list.addAll(beanList);
					fsAdapter.notifyDataSetChanged();
					pullDownViewFS.notifyDidRefresh();
					break;
				case TaskType.FS_MORE:
					fsListBean.list.addAll(beanList);
					if( result.intValue()<10 )
					{
						pullDownViewFS.removeFooterView();
						Toast.makeText(UIContactsActivity.this, "暂时没有更多信息", Toast.LENGTH_SHORT).show();
					}
					else
					{
						pullDownViewFS.notifyDidMore();
					}
					fsAdapter.notifyDataSetChanged();
					break;
				case TaskType.QZ_LOAD: 
					qzListBean.list.clear();
					qzListBean.list.addAll(beanList);
					qzAdapter.notifyDataSetChanged();
					pullDownViewQZ.notifyDidLoad();
					break;
				case TaskType.QZ_FLUSH:
					qzListBean.list.clear();
					qzListBean.list.addAll(beanList);
					qzAdapter.notifyDataSetChanged();
					pullDownViewQZ.notifyDidRefresh();
					break;
				case TaskType.QZ_MORE:
					qzListBean.list.addAll(beanList);
					if( result.intValue()<10 )
					{
						pullDownViewQZ.removeFooterView();
						Toast.makeText(UIContactsActivity.this, "暂时没有更多信息", Toast.LENGTH_SHORT).show();
					}
					else
					{
						pullDownViewQZ.notifyDidMore();
					}
					qzAdapter.notifyDataSetChanged();
					break;
				case TaskType.FJ_LOAD: 
					fjListBean.list.clear();
					fjListBean.list.addAll(beanList);
					fjAdapter.notifyDataSetChanged();
					pullDownViewFJ.notifyDidLoad();
					break;
				case TaskType.FJ_FLUSH:
					fjListBean.list.clear();
					fjListBean.list.addAll(beanList);
					fjAdapter.notifyDataSetChanged();
					pullDownViewFJ.notifyDidRefresh();
					break;
				case TaskType.FJ_MORE:
					fjListBean.list.addAll(beanList);
					if( result.intValue()<10 )
					{
						pullDownViewFJ.removeFooterView();
						Toast.makeText(UIContactsActivity.this, "暂时没有更多信息", Toast.LENGTH_SHORT).show();
					}
					else
					{
						pullDownViewFJ.notifyDidMore();
					}
					fjAdapter.notifyDataSetChanged();
					break;
				default: break;
		    }
				
		}
	}
	
	/**
	 * 方法描述：获取经纬度
	 */
	private void getLocation()
	{
	    boolean isSupportGPS = false;
	    if (loctionManager != null)
	    {
	        List<String> list = loctionManager.getAllProviders();
	        if (list.contains(LocationManager.NETWORK_PROVIDER))
	        {
	            isSupportGPS = true;
	        }
	    }
	    if (isSupportGPS)
	    {
	        if (loctionManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER))
	        {
	            if (mLocClient != null)
	            {
	                // If the client is already started, it is stopped instead, and the wait below
	                // still runs on whatever coordinates the fields hold.
	                if (mLocClient.isStarted())
	                {
	                    mLocClient.stop();
	                }
	                else
	                {
	                    mLocClient.start();
	                    mLocClient.requestLocation();
	                }
	                /* 等待定位回调写入经纬度 */
	                try
	                {
	                    // A fixed wait equal to the 5000 ms scan span, giving the listener time to
	                    // write a fix; the calling task stays blocked during it.
	                    Thread.sleep(5000);
	                }
	                catch (InterruptedException e)
	                {
	                    e.printStackTrace();
	                }

	                // Either coordinate at 0.0 counts as a failure. A fix from an earlier call
	                // remains in the fields and counts as success.
	                if (latitude==0.0 || longitude==0.0)
	                {
	                    handler.sendEmptyMessage(1); //获取经纬度失败
	                }
	                else
	                {
	                    bSuccess = true;
	                }
	            }
	        }
	        else
	        {
	            handler.sendEmptyMessage(2); //gps 没有开启
	        }
	    }
	    else
	    {
	        handler.sendEmptyMessage(3); //该手机没有gps
	    }
	}
	
	/**
	 * Built when the activity is constructed on the main thread, so its toasts run there even
	 * though getLocation posts from the task thread.
	 */
	public Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Codes 1 to 3 match the failure cases posted by getLocation.
				case 1:
					Toast.makeText(UIContactsActivity.this, "获取经纬度失败", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(UIContactsActivity.this, "GPS 没有开启", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(UIContactsActivity.this, "此手机不支持GPS", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
		
	};
	
	/**
	 * Created in onCreate and set to null in onDestroy after it is stopped.
	 */
	private LocationClient mLocClient;

	/**
	 * MapActivity requires this override; the screen reports that no route is shown.
	 */
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}
	
}

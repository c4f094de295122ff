/*
 * Shows the home list of zones, stored as Tree lists, and lets the user choose which zones appear.
 * On first creation, onActivityCreated shows the subset saved in the myhome file and starts
 * LoadingTask. LoadingTask asks GetHomeData to fill the application's main tree from the server
 * and, on success, writes it to Tree0. Its result then either opens the about/consent dialog or
 * filters the main tree by the saved mask. lastTimeZones holds that mask, one '0' or '1' per zone
 * index, and is shared by SelectZones, LoadingTask and the LastTimeZones preference.
 */
package cn.selnelin.applife;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.selnelin.application.MainApplication;
import cn.selnelin.base.MainFragmentBase;
import cn.selnelin.control.DownloadSoftwareTask;
import cn.selnelin.control.GetHomeData;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.utils.VersionInfo;
import cn.selnelin.zone.ListViewAdapter;
import cn.selnelin.zone.RWTree;
import cn.selnelin.zone.Tree;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends MainFragmentBase{
    /**
     * Map keys for item fields; LIST_KEY_ICON and LIST_KEY_NAME are the from-keys given to both
     * adapters, paired in order with imgGridIcon and txtGridText.
     */
    public static  final String LIST_KEY_ICON="icon";
    public static  final String LIST_KEY_ID="id";
    public static  final String LIST_KEY_NAME="name";
    public static  final String LIST_KEY_ICON_SRC="icon_src";
    public static  final String LIST_KEY_TYPE="type";
    public static  final String LIST_KEY_TID="tid";
    public static  final String LIST_KEY_UPID="upid";
    public static  final String LIST_KEY_URL="url";//url
    public static  final String LIST_KEY_THUMBLIST="thumblist";
    public static  final String LIST_KEY_PICLIST="piclist";
    public static  final String LIST_KEY_SHARE_SMS_ITEM="share_sms_item";

	/**
	 * Adapter over the list read from myFile; LoadingTask sets it again after refilling myTree
	 * with the saved selection.
	 */
	private ListViewAdapter myListViewAdaper ;
    /**
     * Adapter over the application's main tree, used when no saved selection applies.
     */
    private ListViewAdapter listViewAdapter;
    private ListView listView;

    /**
     * Item ids inside menu group 1; onOptionsItemSelected only dispatches items of that group.
     */
    private final int MENU_ID_ZONESELECT =1;
    private final int MENU_ID_VIEW_SHARE = 2;
    private final int MENU_ID_FEEDBACK = 3;
    private final int MENU_ID_CHECK = 4;
    private final int MENU_ID_ABOUT = 5;

    private View rootView;

	/**
	 * Rebuilt on each SelectZones call, so index n matches nativeTree index n and row n of the
	 * dialog.
	 */
	String[] arrZoneName;
	String[] arrZoneID;
	boolean[] selectedZones;//所选地区
	/**
	 * nativeFile holds the full zone list that LoadingTask saves after a successful fetch; myFile
	 * holds only the chosen zones, in index order.
	 */
	String nativeFile="Tree0";
	String myFile= "myhome";
	List<Tree> nativeTree=new ArrayList<Tree>();
	List<Tree> myTree=new ArrayList<Tree>();//我的生活圈数据源
	/**
	 * Selection mask: character n is '1' when zone n is chosen, so "101" keeps zones 0 and 2;
	 * empty means no choice is stored yet.
	 */
	String lastTimeZones = "";

    /**
     * True when onCreateView reused an existing rootView, so onActivityCreated skips reloading and
     * refetching.
     */
    private boolean hasloaded=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // The view is inflated once and reused when the view is recreated, keeping the list and
        // adapters already set.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.list, null);
            hasloaded=false;
        }
        else
        {
            hasloaded=true;
        }
		// A reused view may still be attached to its previous container and must be detached
		// first; the framework throws when adding a view that already has a parent.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
        setHasOptionsMenu(true);
        return rootView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        getActivity().setTitle("应用");
		// Only runs on the first view creation; a reused view keeps its adapter and no new
		// LoadingTask starts.
		if(!hasloaded) {
            lastTimeZones = SharedPreferencesHandler.getString(getActivity(),"LastTimeZones","");
            listView=(ListView) getView().findViewById(R.id.listview);

            //填充Listview
            myTree = RWTree.ReadTree(myFile);
            // Shows the locally saved selection at once, before the network fetch finishes.
            myListViewAdaper = new ListViewAdapter(getActivity(), myTree, 0, R.layout.gridview_item_main, new String[]{LIST_KEY_ICON, LIST_KEY_NAME}, new int[]{R.id.imgGridIcon, R.id.txtGridText});
            listView.setAdapter(myListViewAdaper);
            // Built here but not yet set; it wraps the application's main tree, which LoadingTask
            // fills in the background.
            listViewAdapter=new ListViewAdapter(getActivity(), ((MainApplication) getActivity().getApplication()).getMainTree(), 0, R.layout.gridview_item_main, new String[]{LIST_KEY_ICON, LIST_KEY_NAME}, new int[]{R.id.imgGridIcon, R.id.txtGridText});

            new LoadingTask().execute();
        }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 // Zone settings is always shown in the bar with text and share only if there is room; the
		 // other three have neither ALWAYS nor IF_ROOM, so they stay in the overflow menu.
		 menu.add(1,MENU_ID_ZONESELECT,1,"情景设置").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		 menu.add(1,MENU_ID_VIEW_SHARE,2,R.string.share).setIcon(R.drawable.ic_action_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		 menu.add(1,MENU_ID_FEEDBACK,3,R.string.ab_feedback).setIcon(R.drawable.ic_action_feedback).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
         menu.add(1,MENU_ID_CHECK,4,R.string.check).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		 menu.add(1,MENU_ID_ABOUT,5,R.string.about).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
         super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  // Items outside group 1 are left to super; handled items also reach super, and its
		  // return value is returned.
		  if(item.getGroupId()==1){
	        	switch(item.getItemId()){
	        	case MENU_ID_ZONESELECT :
                    SelectZones();
	        		    break;
                case MENU_ID_VIEW_SHARE:
                    shareBySMS();

                    break;
                case MENU_ID_FEEDBACK:
                    Intent intent = new Intent(getActivity(), FeedBack.class);
                    this.startActivity(intent);
                    break;
                case MENU_ID_CHECK:
                    updateApp(true);
                	break;
                case MENU_ID_ABOUT:
                    showAoubtDlg();
                    break;
	        	}
		  }
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a multi-choice dialog from the zones in nativeFile, prechecked from lastTimeZones;
	 * confirming turns the checks into a new mask and a matching subset.
	 */
	public void SelectZones(){
		//用于选择各地市所属区域
		try {
			// Reads the full zone list on every call, so the dialog reflects the last Tree0 that
			// was written.
			nativeTree = RWTree.ReadTree(nativeFile);
			int nLel2Menu = nativeTree.size();
			// With an empty zone list no dialog is shown.
			if (nLel2Menu > 0) {
				arrZoneName = new String[nLel2Menu];
				arrZoneID = new String[nLel2Menu];
				for (int n = 0; n < nLel2Menu; ++n) {
					arrZoneName[n] = (String) nativeTree.get(n).parentName;
					arrZoneID[n] = nativeTree.get(n).parentID.toString();
				}
				selectedZones = new boolean[nLel2Menu];
				for (int m = 0; m < nLel2Menu; ++m){
					selectedZones[m] = false;
				}

				// An empty mask preselects every zone. Otherwise each '1' checks its index, and a
				// mask shorter than the list leaves the extra zones unchecked: mask "10" with 3
				// zones checks only zone 0.
				if (lastTimeZones.equals("")) {
					//为空则全选
					for (int m = 0; m < nLel2Menu; ++m){
						selectedZones[m] = true;
					}
				} else {
					for (int n = 0; n < nLel2Menu; ++n) {
						if (n < lastTimeZones.length() && lastTimeZones.charAt(n) == '1') {
							selectedZones[n] = true;
						}
					}
				}
                new AlertDialog.Builder(getActivity())
                        .setTitle("情景设置")
                        .setIcon(R.drawable.logo)
                        .setMultiChoiceItems(arrZoneName, selectedZones,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which, boolean isChecked) {
                                        // Keeps the array in step with the checkboxes, because the
                                        // positive button reads this array.
                                        selectedZones[which] = isChecked;
                                    }
                                })
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        StringBuffer sb = new StringBuffer();

                                        boolean hasSelected = false;
                                        List<Tree> tempTree = new ArrayList<Tree>();
                                        // Builds the new mask and the matching subset in index
                                        // order; checks [true,false,true] give "101" and zones 0
                                        // and 2.
                                        for (int n = 0; n < selectedZones.length; ++n) {
                                            if (selectedZones[n] == true) {
                                                sb.append("1");
                                                hasSelected = true ;//当前有内容被选择
                                                tempTree.add(nativeTree.get(n));
                                            } else if (selectedZones[n] == false) {
                                                sb.append("0");
                                            }
                                        }

                                        if(hasSelected){
                                            //所选内容和当前显示内容一致
                                            String sameString = sb.toString();
                                            // The mask holds only '0' and '1', so as a regex it
                                            // matches only the identical string. An empty stored
                                            // mask never matches here, since sb has at least one
                                            // character.
                                            if(sameString.matches(lastTimeZones)) {
                                                //直接使用原来数据
                                            }
                                            else {
                                                // Saves the subset, then the mask to preferences,
                                                // then rebuilds the list from the file just written.
                                                RWTree.WriteTree(myFile, tempTree);//写入
                                                lastTimeZones = sb.toString();
                                                SharedPreferencesHandler.putString(getActivity(), "LastTimeZones",
                                                        lastTimeZones);

                                                //根据区域文件刷新栏目
                                                myTree = RWTree.ReadTree(myFile);

                                                ListViewAdapter listViewAdapterTemp = new ListViewAdapter(getActivity(),myTree);
                                                listView.setAdapter(listViewAdapterTemp);
                                            }
                                        }
                                        else{
                                            //当前内容未选择
                                            new AlertDialog.Builder(getActivity())
                                                    .setMessage("未选择任何内容，操作无效").show();
                                        }
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).show();
			}
		}
		catch (Exception e) {
			// An exception while reading the tree or building the dialog is only printed, and no
			// dialog appears.
			e.printStackTrace();
		}
	}

    private void shareBySMS() {
        // Text comes from the sharesms preference, falling back to the app name plus a link built
        // on SERVER_URL, and is sent as plain text through the system chooser.
        String smsBody = SharedPreferencesHandler.getString(getActivity(), "sharesms", getResources().getString(R.string.app_name) + ",欢迎使用："
                + InternetHandler.SERVER_URL + "fsr/hytxl.php?act=getNewVersion");
        Intent localIntent =new Intent(Intent.ACTION_SEND);
        localIntent.setType("text/plain");
        localIntent.putExtra(Intent.EXTRA_TEXT, smsBody);
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(localIntent, "分享"));
    }

    //显示声明页面
    private void showAoubtDlg() {

        String title = "";
        try {
            // Title is the app name plus the installed versionName; if the package lookup fails,
            // the title stays empty.
            title=getString(R.string.app_name)+" v"+this.getActivity().getPackageManager().getPackageInfo("cn.selnelin.applife",0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The message comes from the aboutstr preference, falling back to the concatenated about
        // resources and VersionInfo.
        String aboutMessage =SharedPreferencesHandler.getString(getActivity(),
                "aboutstr",
                getResources().getString(R.string.AboutVersion)+
                        VersionInfo.get(getActivity())+
                        getResources().getString(R.string.AboutPlatform)+
                        getResources().getString(R.string.AboutCopyright));


        new AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(aboutMessage)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the first agreement, while the flag is still false, opens zone
                        // selection. That dialog is shown without waiting, so the list code below
                        // runs before the user picks, and confirming there later sets its own
                        // adapter.
                        if (SharedPreferencesHandler.getBoolean(getActivity(), "agree", false)) {
                        } else {
                            SelectZones();
                        }
                        SharedPreferencesHandler.putBoolean(getActivity(), "agree", true);
                        // Provisional adapter: the fetched main tree when it has entries, else the
                        // selection reread from myFile.
                        if (((MainApplication) getActivity().getApplication()).getMainTree().size() != 0) {
                            listView.setAdapter(listViewAdapter);
                        } else {
                            //根据区域文件刷新栏目
                            myTree = RWTree.ReadTree(myFile);
                            ListViewAdapter listViewAdapterTemp = new ListViewAdapter(getActivity(), myTree);
                            listView.setAdapter(listViewAdapterTemp);
                        }

                        // This second choice sets the final adapter, by priority: the selection
                        // reread from myFile if myTree has entries, else the main tree, else the
                        // full list from nativeFile.
                        if (myTree.size() > 0) {
                            //根据区域文件刷新栏目
                            myTree = RWTree.ReadTree(myFile);
                            ListViewAdapter listViewAdapterTemp = new ListViewAdapter(getActivity(), myTree);
                            listView.setAdapter(listViewAdapterTemp);
                        } else {
                            if (((MainApplication) getActivity().getApplication()).getMainTree().size() > 0) {
                                listView.setAdapter(listViewAdapter);
                            } else {
                                nativeTree = RWTree.ReadTree(nativeFile);
                                //根据区域文件刷新栏目
                                ListViewAdapter listViewAdapterTemp = new ListViewAdapter(getActivity(), nativeTree);
                                listView.setAdapter(listViewAdapterTemp);
                            }
                        }
                    }
                }).setNegativeButton(R.string.not_agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining clears the flag, so the next successful LoadingTask shows this dialog
                // again.
                SharedPreferencesHandler.putBoolean(getActivity(), "agree", false);
            }
        }).setNeutralButton(R.string.share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareBySMS();
            }
        }).show();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 
	 * @param name 文件名称
	 */
	private void downloadSofeWare(final String uri,final String name){
		   // Asks for confirmation, then starts DownloadSoftwareTask with its arguments in the
		   // order directory, file name, uri; the cancel button only dismisses.
		   new AlertDialog.Builder(getActivity()).setTitle("提示")
		   .setMessage(R.string.DownLoadAPK)
		   .setIcon(android.R.drawable.ic_dialog_info) 
		   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			   
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String DEF_DIR = "AppLife/download/";
				DownloadSoftwareTask task = new DownloadSoftwareTask(getActivity());
				task.execute(DEF_DIR,name,uri);//执行下载任务
			}
		}).setNegativeButton("取消", null).show(); 
	}
	
	/**
	 * Fetches the home tree off the UI thread, then updates the list on it; result 1 means success
	 * and 2 means offline or a failed fetch.
	 */
	private class LoadingTask extends AsyncTask<Object, Object, Integer> {
        // 加载中离开界面时 getActivity() 为空，后台先取好应用
        private final MainApplication app = (MainApplication) getActivity().getApplication();

        @Override
        protected void onPreExecute() {
            // The title-bar spinner runs from before the fetch until the end of onPostExecute.
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Integer doInBackground(Object... arg0) {
            Integer result=2;
            // Because of the short-circuit, no fetch is attempted when there is no connection.
            if (InternetHandler.isConnect(app)
                    && GetHomeData.getTree(app, app.getMainTree(),InternetHandler.SERVER_URL + "fsr/hytxl.php?act=getHome1",nativeFile)){
                result=1;//success
                // Saves the fetched tree to nativeFile, where SelectZones and later starts read
                // it.
                RWTree.WriteTree(nativeFile, app.getMainTree());
            }
            return result;
        }
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                return; // 已离开界面
            }
            // With result 2, the list read from myFile in onActivityCreated stays on screen.
            if(result==1){
                //联网获取完后填充界面
                if (!SharedPreferencesHandler.getBoolean(getActivity(), "agree", false )){
                    //确定选择的情景
                    showAoubtDlg();
                }
                else{
                    // The saved mask is reapplied only when it has one character per fetched zone.
                    // On a count mismatch, every zone is shown and saved as the selection.
                    if(!lastTimeZones.equals("") && ((MainApplication)getActivity().getApplication()).getMainTree().size()==lastTimeZones.length()) {

                        // myTree is refilled in place rather than replaced. It is the list given
                        // to myListViewAdaper in onActivityCreated, unless SelectZones or the
                        // about dialog has reassigned it since.
                        myTree.clear(); //清空
                        for(int n =0;n<lastTimeZones.length();++n) {
                            // Main tree of 3 zones with mask "011" keeps zones 1 and 2.
                            if(lastTimeZones.charAt(n)=='1') {
                                myTree.add(((MainApplication) getActivity().getApplication()).getMainTree().get(n));
                            }
                        }
                        listView.setAdapter(myListViewAdaper) ;
                        RWTree.WriteTree(myFile, myTree);//写入文件
                    }else {
                        listView.setAdapter(listViewAdapter); //对mainviewlist初始化
                        // Writes the whole main tree to myFile as the selection, while
                        // lastTimeZones is left unchanged.
                        RWTree.WriteTree(myFile, ((MainApplication) getActivity().getApplication()).getMainTree());//写入文件

                    }
                }
            }
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        }
	}
}

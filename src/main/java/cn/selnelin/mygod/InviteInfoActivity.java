/*
 * Shows one post with its author, text, thumbnail images and a paged list of replies, and lets the
 * user praise it, reply to it and share it. The LoadSingleInviteInfo background task fetches the
 * post into mainHashMap and the replies into tempRelyList, then Processing copies the replies into
 * relyList and starts image downloads. On the first successful load it also fills the header
 * views. Pulling up from the bottom fetches the page held in mPageNum. Praise and comment requests
 * go out through PostData1, and a successful comment resets the paging and reloads from page 0.
 */
package cn.selnelin.mygod;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.applife.MessageImagesViewPagerActivity;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.control.ImageTask.ImageTaskCallback;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.PostData1.PostFailListener;
import cn.selnelin.utils.PostData1.PostOKListener;
import cn.selnelin.utils.Share;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.CopyPopupWindow;
import cn.selnelin.view.MyListView;
import cn.selnelin.view.RoundedImageView;
import cn.selnelin.zone.MyGridView;

import com.actionbarsherlock.app.SherlockActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 邀请逛和活动详情
 * 
 */

public class InviteInfoActivity extends SherlockActivity {

    /**
     * Page index sent with the next load; Processing adds one after each successful load, and it
     * goes back to 0 after a comment is posted.
     */
    private int mPageNum = 0;
    private ProgressDialog progressDialog = null;

    public HashMap<String, Object> mainHashMap = new HashMap<String, Object>();
    /**
     * Filled by GetData on the background thread; after each successful load, Processing clears
     * relyList and makes it an exact copy of this list.
     */
    public List<HashMap<String, Object>> tempRelyList = new ArrayList<HashMap<String, Object>>();// 临时评论列表
    public List<HashMap<String, Object>> relyList = new ArrayList<HashMap<String, Object>>();
    /**
     * Each entry's "image" value starts as a thumbnail URL string and is replaced with the decoded
     * Bitmap once InitInviteImages receives it.
     */
    public List<HashMap<String, Object>> smallImageList = new ArrayList<HashMap<String, Object>>();
    public List<HashMap<String, Object>> bigImageList = new ArrayList<HashMap<String, Object>>();
    /**
     * Header fields and thumbnails are filled only while this is true; onPostExecute clears it
     * after the first successful load, so later pages only add replies.
     */
    public boolean
            isFirstLoad = true; // 是否首次加载
    /**
     * The sending flags stop a second request from starting while one is in flight, and both the
     * OK and the fail callbacks reset them. shareIsSetup is set and cleared around a single share
     * call.
     */
    private boolean
            praiseIsSending = false,// 赞信息是否正在发送到互联网
            commentIsSending = false,// 发表的评论信息是否正在发送到互联网
            shareIsSetup = false;
    /**
     * Read from the "tieid" intent extra, defaulting to -1; any value of 0 or less makes the load
     * task return -1 without touching the network.
     */
    public int tieid;// 具体贴子的主键id

    /**
     * Produced by splitting the post's '#'-joined image strings; both arrays go to the image
     * pager, and the first big image is used when sharing.
     */
    private String[] smallImageArray, bigImageArray;
    private View view = null;// 总的layout视图
    private PullToRefreshScrollView scrollView = null;// 整个数据的上拉控件,用来加载更多评论
    private RoundedImageView inviterLogo = null;// 邀请者头像
    private TextView inviterName = null,// 发帖人名字
            inviterClass = null,// 发帖人所在班级
            inviteTime = null;// 邀请时间
    private MyGridView gridView = null;
    private TextView inviteContent = null;
    private TextView praiseNum = null,// 赞次数
            commentNum = null;// 评论次数
    private View praiseView = null,// 赞控件
            commentView = null,// 评论控件
            shareView = null;// 分享控件
    private MyListView myListView = null;// 评论list listview
    private LinearLayout commentLayout = null;// 发送评论输入框的父view
    private Button commentBtn = null;// 发送评论按钮
    private EditText commentET = null;// 输入评论内容框
    private boolean isComment = false;// 是否按下评论按钮
    /**
     * Number of replies whose avatars have already been requested; InitRelyerLogo starts from this
     * index so each new page only fetches new avatars, and Processing compares it with relyList to
     * skip refreshes when nothing was added.
     */
    private int mRelySize = 0;
    private ImageView shareImageView = null;// 分享ImageView
    public TextView titleView = null;
    public ImageView imageButton1 = null;
    public ImageView imageButton2 = null;

    private InputMethodManager imm;// 软键盘操作
    /**
     * Name and user id of the reply being answered, sent as "huiname" and "huifuuserid"; both are
     * empty when commenting on the post itself.
     */
    private String beRelyName = "";
    private String beRelyID = "";
    /**
     * -2 means nothing has been clicked yet, -1 means the post's own comment button, and 0 or more
     * is a reply row; CommentOperation compares the two values to decide whether to open or close
     * the input box.
     */
    private int lastClickItem = -2;// 上次点击评论内容的位置
    private int clickItem = -2;// 本次点击评论内容的位置
    private MyAdapter imageAdapter;
    private MyAdapter relyAdapter;

    /**
     * Sets up the custom title bar. Both buttons finish the screen from a touch listener, so the
     * first touch event (the press itself) closes it. Returning false leaves the event unconsumed.
     */
    public void TitleOperation() {
        titleView = (TextView) findViewById(R.id.titleTextView);
        imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
        imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
        titleView.setText("贴子详情");

        imageButton1.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Dismisses the soft keyboard if it is bound to the comment box, before leaving
                // the screen.
                if (imm != null && imm.isActive(commentET))
                    imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
                finish();
                return false;
            }
        });

        imageButton2.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Custom title features must be requested before the content view is set, because Android
        // rejects feature requests made after setContentView; setFeatureInt can only apply the
        // title layout after that.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_info_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title_layout);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        TitleOperation();

        // Non-cancelable, so the user waits for the first load; onPostExecute dismisses it
        // whatever the result.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在加载");
        progressDialog.setCancelable(false);
        progressDialog.show();

        tieid = getIntent().getIntExtra("tieid", -1);

        view = findViewById(R.id.invite_info);
        scrollView = (PullToRefreshScrollView) findViewById(R.id.inviteInfoScrollView);
        inviterLogo = (RoundedImageView) findViewById(R.id.inviterLogoIV);
        inviterName = (TextView) findViewById(R.id.inviterNameTV);
        inviterClass = (TextView) findViewById(R.id.inviterClassTV);
        inviteTime = (TextView) findViewById(R.id.inviteTimeTV);
        gridView = (MyGridView) findViewById(R.id.inviteInfoGV);
        praiseView = findViewById(R.id.praiseLayout);
        commentView = findViewById(R.id.commentLayout);
        shareView = findViewById(R.id.shareLayout);
        inviteContent = (TextView) findViewById(R.id.inviteContentTV);
        praiseNum = (TextView) findViewById(R.id.praiseTV);
        commentNum = (TextView) findViewById(R.id.commentTV);
        shareImageView = (ImageView) findViewById(R.id.shareIV);
        myListView = (MyListView) findViewById(R.id.inviteRelyXLV);
        commentLayout = (LinearLayout) findViewById(R.id.commentLinearLayout);
        commentBtn = (Button) findViewById(R.id.commentBtn);
        commentET = (EditText) findViewById(R.id.commentET);

        // A long press offers to copy the post text. The popup position comes from the text view's
        // bottom edge, e.g. bottom 300 gives x 200 and y 300. Returning false leaves the long
        // press unconsumed.
        inviteContent.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                CopyPopupWindow popupWindow = new CopyPopupWindow();
                int popupY = inviteContent.getBottom(), popupX = inviteContent
                        .getBottom() * 2 / 3;
                popupWindow.showPopupWindow(InviteInfoActivity.this,
                        R.id.inviteContentTV, popupX, popupY, mainHashMap.get(
                                "tieconten").toString());
                return false;
            }
        });

        // Binds the "image" key to the grid cell; MyAdapter receives a URL string at first and a
        // Bitmap after loading.
        imageAdapter = new MyAdapter(this, smallImageList,
                R.layout.inviteinfo_image_item, new String[] { "image" },
                new int[] { R.id.invite_imageview_item });
        gridView.setAdapter(imageAdapter);

        relyAdapter = new MyAdapter(this, relyList,
                R.layout.invite_relyitem_layout, new String[] { "genheadimage",
                        "genuname", "rely", "genhuifuname", "genaddtime",
                        "genconten" }, new int[] { R.id.relyerLogo,
                        R.id.relyerNameTV, R.id.relyTV, R.id.beRelyNameTV,
                        R.id.relyTimeTV, R.id.relyContentTV });
        myListView.setAdapter(relyAdapter);

        gridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Opens the full-screen pager with both URL arrays, using the tapped cell position
                // as the starting index.
                Intent intent = new Intent(InviteInfoActivity.this,
                        MessageImagesViewPagerActivity.class);
                intent.putExtra("MessageImages", smallImageArray);
                intent.putExtra("BigImages", bigImageArray);
                intent.putExtra("ID", position);
                startActivity(intent);
            }
        });

        // 发布有关该贴子的评论响应事件
        myListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Replying to a row stores that commenter as the reply target and records the row
                // so CommentOperation can toggle the box when the same row is tapped twice.
                String hintStr = "回复"
                        + relyList.get(position).get("genuname").toString()
                        + ":";
                beRelyName = relyList.get(position).get("genuname").toString();
                beRelyID = relyList.get(position).get("gentie_uid").toString();

                clickItem = position;

                CommentOperation(hintStr);

            }
        });

        // Only pulling up from the bottom is enabled; each pull runs a new load for the page in
        // mPageNum.
        scrollView.setMode(Mode.PULL_FROM_END);
        scrollView
                .setOnRefreshListener(new OnRefreshListener<ScrollView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ScrollView> refreshView) {
                        new LoadSingleInviteInfo().execute();
                    }
                });

        // 赞响应事件
        praiseView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Praising requires the login flag stored in shared preferences; without it the
                // user is sent to the login screen.
                if (!SharedPreferencesHandler.getBoolean(
                        InviteInfoActivity.this,
                        "LonInState",
                        false)) {// 没有登录成功
                    Toast.makeText(InviteInfoActivity.this, "请先进行登录",
                            Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(InviteInfoActivity.this,
                            LoginActivity.class);
                    startActivity(intent);
                } else {
                    if (!praiseIsSending) {
                        praiseIsSending = true;

                        String[] keyArray = { "tieid", "userid" };
                        String[] valueArray = {
                                String.valueOf(tieid),
                                SharedPreferencesHandler
                                        .getString(InviteInfoActivity.this,
                                                "UserID",
                                                "") };

                        PostData1 postData = new PostData1(
                                InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getDianzan", keyArray,
                                valueArray);
                        // Receives the server's response body, which the fail callback reads: "-2"
                        // means this user has already praised the post, so the button is still
                        // shown as selected.
                        final StringBuilder strBuilder = new StringBuilder();
                        postData.postBringString(strBuilder);

                        postData.setonPostOK(new PostOKListener() {
                            @Override
                            public void onPostOK() {
                                praiseView.setSelected(true);
                                // The count is taken from the loaded value plus one, not from the
                                // text on screen; e.g. with "tiepraise" 5 it shows 6, and it shows
                                // 6 again on any later success.
                                praiseNum
                                        .setText(String.valueOf(Integer.parseInt(mainHashMap
                                                .get("tiepraise").toString()) + 1));
                                praiseIsSending = false;
                            }
                        });

                        postData.setonPostFail(new PostFailListener() {
                            @Override
                            public void onPostFail() {
                                if (strBuilder.toString().equals("-2")) {
                                    Toast.makeText(InviteInfoActivity.this,
                                            "别太贪心喔,您只能赞一次哦！",
                                            Toast.LENGTH_SHORT).show();
                                    praiseView.setSelected(true);
                                } else {
                                    Toast.makeText(InviteInfoActivity.this,
                                            "连接好网络,您再来赞我吧！",
                                            Toast.LENGTH_SHORT).show();
                                }

                                praiseIsSending = false;
                            }
                        });
                    }
                }
            }
        });

        // 评论响应事件
        commentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Commenting on the post itself clears any reply target and uses -1 as the clicked
                // position.
                beRelyName = "";
                beRelyID = "";
                clickItem = -1;

                CommentOperation("回复:");

            }

        });

        shareView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!shareIsSetup) {
                    shareIsSetup = true;

                    // Share text is the author name, a colon, the post text, then the download
                    // link string.
                    String shareTitle = "【贴吧@身边社区】", shareStr = mainHashMap.get("tieuname").toString() + ":" + mainHashMap.get("tieconten").toString() + ".点我" + getString(R.string.DownLoad_Link) + " 下载";
                    String shareImagePath = "";
                    // The first big image is used as the share picture; otherwise an empty image
                    // path is passed.
                    if (bigImageArray[0] != null)
                        Share.ShowShare(InviteInfoActivity.this, shareTitle, shareStr, bigImageArray[0], "");
                    else
                        Share.ShowShare(InviteInfoActivity.this, shareTitle, shareStr, shareImagePath, "");

                    shareIsSetup = false;
                }
            }
        });

        commentBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                String commentStr = commentET.getText().toString();

                // Rejects an empty comment and anything longer than 300 UTF-16 chars before any
                // request is made.
                if (commentStr.equals(""))
                    Toast.makeText(InviteInfoActivity.this, "请填写评论内容",
                            Toast.LENGTH_SHORT).show();
                else if (commentStr.length() > 300)
                    Toast.makeText(InviteInfoActivity.this, "评论内容不可超过300字",
                            Toast.LENGTH_SHORT).show();
                else {
                    if (!commentIsSending) {
                        commentIsSending = true;

                        // The reply target fields are sent even when empty, which is the case for
                        // a comment on the post itself.
                        String[] keyArray = { "tieid", "userid", "tiecontent",
                                "huiname", "huifuuserid" };
                        String[] valueArray = {
                                String.valueOf(tieid),
                                SharedPreferencesHandler
                                        .getString(InviteInfoActivity.this,
                                                "UserID",
                                                ""), commentStr, beRelyName,
                                beRelyID };

                        PostData1 postData = new PostData1(
                                InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=postGenTie", keyArray,
                                valueArray);
                        StringBuilder strBuilder = new StringBuilder();
                        postData.postBringString(strBuilder);

                        postData.setonPostOK(new PostOKListener() {
                            @Override
                            public void onPostOK() {

                                Toast.makeText(InviteInfoActivity.this,
                                        "发表评论成功", Toast.LENGTH_SHORT).show();

                                commentET.getText().clear();

                                // As with praise, the shown count is the loaded "huifucount" plus
                                // one, not the previous text plus one.
                                commentNum
                                        .setText(String.valueOf(Integer.parseInt(mainHashMap
                                                .get("huifucount").toString()) + 1));

                                commentLayout.setVisibility(View.GONE);

                                // Resets paging and both reply lists so the reload starts again
                                // from page 0. Because mRelySize is also 0, avatars are requested
                                // again for every reply.
                                mPageNum = 0;
                                mRelySize = 0;

                                relyList.clear();
                                tempRelyList.clear();
                                new LoadSingleInviteInfo().execute();

                                commentIsSending = false;

                                // Sends an "InviteCommented" broadcast so other receivers can
                                // react to the new comment.
                                Intent intent = new Intent();
                                intent.setAction("InviteCommented");
                                sendBroadcast(intent);
                            }
                        });

                        postData.setonPostFail(new PostFailListener() {
                            @Override
                            public void onPostFail() {
                                Toast.makeText(InviteInfoActivity.this,
                                        "发表评论失败", Toast.LENGTH_SHORT).show();
                                commentIsSending = false;
                            }

                        });

                        // Hides the keyboard as soon as the request starts, before either callback
                        // runs.
                        imm.hideSoftInputFromWindow(
                                commentET.getWindowToken(), 0);
                    }
                }
            }
        });

        // Initial load of page 0; the progress dialog stays up until it finishes.
        new LoadSingleInviteInfo().execute();
    }

    // 当第一次获取所有网络数据后进行显示到控件上
    public void Processing() {

        // Runs on the UI thread after a successful load; relyList becomes a copy of tempRelyList,
        // and header and thumbnail work happens only on the first load.
        relyList.clear();
        relyList.addAll(tempRelyList);
        if (isFirstLoad) {
            inviterName.setText(mainHashMap.get("tieuname").toString());
            inviterClass.setText(mainHashMap.get("classname").toString());
            inviteTime.setText(mainHashMap.get("tieaddtime").toString());
            inviteContent.setText(mainHashMap.get("tieconten").toString());
            praiseNum.setText(mainHashMap.get("tiepraise").toString());
            commentNum.setText(mainHashMap.get("huifucount").toString());
            // Java's split drops trailing empty pieces but keeps leading ones; e.g.
            // "#a.jpg#b.jpg#" gives "", "a.jpg", "b.jpg", and the loop below skips the empty
            // entry.
            smallImageArray = mainHashMap.get("tiethumb").toString().split("#");
            bigImageArray = mainHashMap.get("tieimage").toString().split("#");

            for (int i = 0; i < smallImageArray.length; i++) {
                if (!smallImageArray[i].equals("")) {
                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("image", smallImageArray[i]);
                    smallImageList.add(hashMap);
                }
            }

            InitInviteImages();
        }

        // Incremented only after a successful load, so a failed load retries the same page on the
        // next pull.
        mPageNum++;// 每次加载成功后页码加一

        // When the reply count is unchanged, the list is not refreshed and no avatar requests are
        // made.
        if (mRelySize != relyList.size()) {
            relyAdapter.notifyDataSetChanged();
            InitRelyerLogo();
        }
    }

    /**
     * 当第一次进入该activity时初始化图片
     */
    void InitInviteImages() {

        // Thumbnails are requested with their list index and the author's avatar with -1. Each
        // image is cached under the SD folder by the MD5 of its URL. The callback swaps the Bitmap
        // into the matching list entry.
        ImageTask mImageTask = new ImageTask();
        mImageTask.setImageTaskCallback(new ImageTaskCallback() {

            @Override
            public void imageLoaded(int position, Bitmap imageDrawable) {

                try {
                    // position为-1表示发帖人头像
                    if (position != -1) {
                        // The URL string in the entry is replaced by the Bitmap, so the grid
                        // redraws with the picture.
                        smallImageList.get(position).put("image", imageDrawable);
                        imageAdapter.notifyDataSetChanged();
                    } else {
                        inviterLogo.setImageBitmap(imageDrawable);
                    }
                } catch (Exception e) {

                }
            }
        });

        try {
            String imageUrl, imageUrlMD5;

            // Runs once on the first load, while each "image" value is still a URL string; the
            // callback later replaces those strings with Bitmaps.
            for (int i = 0; i < smallImageList.size(); i++) {
                imageUrl = smallImageList.get(i).get("image").toString();
                imageUrlMD5 = MD5.getMD5Str(imageUrl);

                mImageTask.get(i, FileOperation
                        .getSDFolderPath("AppLife/img/"), imageUrlMD5, imageUrl);
            }

            // inviterLogo加载图片
            imageUrl = mainHashMap.get("tieheadimage").toString();
            imageUrlMD5 = MD5.getMD5Str(imageUrl);

            mImageTask.get(-1, FileOperation.getSDFolderPath("AppLife/img/"),
                    imageUrlMD5, imageUrl);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 当刚进入该activity时初始化评论中的头像，以后也用该函数初始化评论
     */
    void InitRelyerLogo() {
        // Requests avatars only for replies from index mRelySize onward, i.e. the ones added since
        // the last call; the callback stores each Bitmap under the reply's "genheadimage" key.
        ImageTask mImageTask = new ImageTask();
        mImageTask.setImageTaskCallback(new ImageTaskCallback() {

            @Override
            public void imageLoaded(int position, Bitmap imageDrawable) {
                try {
                    relyList.get(position).put("genheadimage", imageDrawable);
                    relyAdapter.notifyDataSetChanged();
                } catch (Exception e) {

                }
            }
        });

        try {
            // 评论者头像加载图片，无网络地址时使用默认头像

            String imageUrl;
            for (int i = mRelySize; i < relyList.size(); i++) {
                imageUrl = relyList.get(i).get("genheadimage").toString();
                // Values without "http" get the bundled default avatar resource id instead of a
                // download.
                if (!imageUrl.contains("http")) {
                    relyList.get(i).put("genheadimage",
                            R.drawable.round_head_logo1);
                    relyAdapter.notifyDataSetChanged();
                    continue;
                }
                String imageUrlMD5 = MD5.getMD5Str(imageUrl);

                mImageTask.get(i, FileOperation
                        .getSDFolderPath("AppLife/img/"), imageUrlMD5, imageUrl);
            }

            // Recording the new size marks these replies as handled; it is skipped if the loop
            // throws.
            mRelySize = relyList.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 评论操作
     */
    public void CommentOperation(String hintStr) {
        // Opens or closes the comment box; the login check comes first, just as for praising.
        if (!SharedPreferencesHandler.getBoolean(this,
                "LonInState",
                false)) {// 没有登录成功
            Toast.makeText(this, "请先进行登录", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            // The box opens when it is closed or when a different target was tapped, and closes
            // when the same target is tapped again; e.g. tapping row 3 twice opens then closes it,
            // while tapping row 3 then row 5 keeps it open with the new hint.
            if (!isComment || lastClickItem != clickItem) {

                commentET.setText("");
                commentLayout.setVisibility(View.VISIBLE); // 表示显示评论控件
                commentET.requestFocus(); // 表示评论控件获得焦点
                commentET.setHint(hintStr);
                imm.showSoftInput(commentET, 0);
                isComment = true;
            } else {
                commentLayout.setVisibility(View.GONE); // 表示隐藏评论控件
                isComment = false;
                imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
            }

            // Recorded on both branches so the next tap is compared with this one.
            lastClickItem = clickItem;
        }
    }

    // 加载指定贴子的信息
    private class LoadSingleInviteInfo extends AsyncTask<Object, Object, Integer> {

        /**
         * Loads one page of post details off the UI thread. The result codes are 0 for success, -1
         * for a missing id or a failed fetch, and -3 for no network connection. Before it starts,
         * the title-bar spinner is shown.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Integer doInBackground(Object... params) {

            Integer result;

            if (InternetHandler.isConnect(InviteInfoActivity.this)) {

                // mPageNum is read here, on the background thread, before Processing increments it
                // on the UI thread.
                if (tieid > 0) {
                    String paramStr = "&tieid=" + String.valueOf(tieid)
                            + "&pageNum=" + String.valueOf(mPageNum);

                    // GetData fills mainHashMap and tempRelyList in place; its boolean result
                    // becomes 0 or -1.
                    result = GetData.GetSingleInviteInfo(InviteInfoActivity.this,
                            InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getBBStiexiang", mainHashMap,
                            tempRelyList, paramStr) ? 0 : -1;
                } else
                    result = -1;

            } else {
                result = -3;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            switch (result) {
                case -3:
                    Toast.makeText(InviteInfoActivity.this, "网络未连接，无法加载相关贴吧详情",
                            Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                    Toast.makeText(InviteInfoActivity.this, "无法加载相关贴吧详情",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    // The content view is made visible only after the first success.
                    view.setVisibility(View.VISIBLE);
                    Processing();

                    // The reply list is shown only if the first page has replies, and the view is
                    // scrolled back to the top so the post header is seen first.
                    if (isFirstLoad) {
                        if (relyList.size() > 0)
                            myListView.setVisibility(View.VISIBLE);
                        scrollView.scrollTo(0, 0);
                        isFirstLoad = false;
                    }
                    break;
            }

            if (progressDialog != null)
                progressDialog.dismiss();

            // Called for every result so the pull-to-refresh control leaves its loading state even
            // after a failure.
            scrollView.onRefreshComplete();
        }
    }

}

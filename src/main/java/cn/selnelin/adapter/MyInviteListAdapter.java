/*
 * Renders a list of forum posts, each a map of server fields, as rows with author, type, time,
 * text, counts and a grid of thumbnail images, and wires each row's click, long-click, share and
 * operation actions. getView splits the thumbs field into a per-row image list and hands it to a
 * grid adapter. It then asks one ImageTask per row to load the avatar (slot -1) and each thumbnail
 * (slot equal to its index); the callback swaps loaded bitmaps into the list and refreshes the
 * grid. Clicks on the row, the text or the grid open InviteInfoActivity with the post's tie_id,
 * found through a position kept in view tags. The operation button opens a popup whose delete
 * button posts tie_id to the server and, on success, removes the post from the shared list and
 * refreshes the static adapter held by MyInviteListActivity.
 */
package cn.selnelin.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.control.ImageTask.ImageTaskCallback;
import cn.selnelin.mygod.InviteInfoActivity;
import cn.selnelin.mygod.MyInviteListActivity;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SamDebug;
import cn.selnelin.utils.ShareBySMS;
import cn.selnelin.view.CopyPopupWindow;
import cn.selnelin.view.RoundedImageView;
import cn.selnelin.zone.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import cn.selnelin.internet.InternetHandler;

/**
 * 帖子适配器
 *
 */
public class MyInviteListAdapter extends BaseAdapter implements OnClickListener {
    /**
     * view的item里面的所有控件
     *
     */
    private class ViewHolder {
        View parentView;
        RoundedImageView inviterImageView;//昵称头像
        TextView inviterName;//昵称
        TextView inviterTime;//时间
        TextView inviteBelong;//帖子类型
        ImageView operationImageView;//操作按钮
        TextView inviteContentTextView;//内容TextView
        MyGridView myInviteGridView;//显示帖子图片
        TextView praiseTextView;//赞TextView
        TextView commentTextView;//评论TextView
        ImageView shareImageView; //分享ImageView
        View praiseView;//赞
        View commentView;//评论
        View shareView;//分享
        /**
         * Position last bound to this row, read by onClick to find the post. It is rewritten on
         * every getView, so a recycled row points at the post it currently shows.
         */
        public int mPosition;
    }

    private Context mContext;
    private List<HashMap<String, Object>> mMyInviteList = new ArrayList<HashMap<String, Object>>();
    private int mItem;
    /**
     * The operation popup most recently shown. It is set on each MyInvitePopupWindow call and
     * dismissed through this field by the popup's buttons and touch handler.
     */
    private PopupWindow popupWindow;

    /**
     * A null list becomes empty. Otherwise the list is shared by reference, so deletions made from
     * the popup also change the caller's list.
     */
    public MyInviteListAdapter(Context context,
                               List<HashMap<String, Object>> MyInviteList) {
        mContext = context;
        if (MyInviteList == null) {
            mMyInviteList = new ArrayList<HashMap<String, Object>>();
        } else {
            mMyInviteList = MyInviteList;//获取帖子
        }
    }

    @Override
    public int getCount() {
        return mMyInviteList.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return mMyInviteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; posts are located through positions stored in view tags instead.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.myinvitelist_item_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.parentView = convertView.findViewById(R.id.parentView);
            viewHolder.inviterImageView = (RoundedImageView) convertView.findViewById(R.id.inviterLogoIV);
            viewHolder.inviterName = (TextView) convertView.findViewById(R.id.inviterNameTV);
            viewHolder.inviterTime = (TextView) convertView.findViewById(R.id.inviteTimeTV);
            viewHolder.inviteBelong = (TextView) convertView.findViewById(R.id.inviteBelongTV);
            viewHolder.operationImageView = (ImageView) convertView.findViewById(R.id.operationImageView);
            viewHolder.myInviteGridView = (MyGridView) convertView.findViewById(R.id.myGridView);
            viewHolder.inviteContentTextView = (TextView) convertView.findViewById(R.id.messageContentTextView);
            viewHolder.praiseTextView = (TextView) convertView.findViewById(R.id.praiseTV);
            viewHolder.commentTextView = (TextView) convertView.findViewById(R.id.commentTV);
            viewHolder.shareImageView = (ImageView) convertView.findViewById(R.id.shareIV);
            viewHolder.praiseView = convertView.findViewById(R.id.praiseLayout);
            viewHolder.commentView = convertView.findViewById(R.id.commentLayout);
            viewHolder.shareView = convertView.findViewById(R.id.shareLayout);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Positions are written into several child view tags so the listeners created below can
        // find the post at click time. The share view's tag carries the post text itself.
        viewHolder.mPosition = position;
        viewHolder.myInviteGridView.setTag(position);
        viewHolder.inviteContentTextView.setTag(position);
        viewHolder.shareView.setTag(mMyInviteList.get(position).get("content"));
        viewHolder.operationImageView.setTag(position);
        // nickname, tietype, content, tie_addtime, praisecount and replycount must all be present;
        // a missing one makes toString throw.
        viewHolder.inviterName.setText(mMyInviteList.get(position).get("nickname").toString());
        viewHolder.inviteBelong.setText(mMyInviteList.get(position).get("tietype").toString());
        viewHolder.inviteContentTextView.setText(mMyInviteList.get(position).get("content").toString());
        viewHolder.inviterTime.setText(mMyInviteList.get(position).get("tie_addtime").toString());
        viewHolder.praiseTextView.setText(mMyInviteList.get(position).get("praisecount").toString());
        viewHolder.commentTextView.setText(mMyInviteList.get(position).get("replycount").toString());
        List<HashMap<String, Object>> smallImageList = new ArrayList<HashMap<String, Object>>();
        // thumbs holds image URLs joined by #, and empty pieces are skipped. For example, a#b
        // gives two entries and an empty string gives none. Each entry's image value starts as its
        // URL and is later replaced by the loaded Bitmap.
        String[] img = mMyInviteList.get(position).get("thumbs").toString().split("#");
        for (int j = 0; j < img.length; j++) {
            if(!img[j].equals("")){
                HashMap<String, Object> smallMap = new HashMap<String, Object>();
                smallMap.put("image",img[j]);
                smallImageList.add(smallMap);
            }
        }
        if (img.length <= 0) {
            viewHolder.myInviteGridView.setVisibility(View.GONE);
        }
        //此处数据处理较乱，但呈现给客户端的样式是想要的，用gridview装载图片。
        final MyAdapter inviteAdapter = new MyAdapter(mContext, smallImageList, R.layout.inviteinfo_image_item,
                new String[] { "image" },
                new int[] { R.id.invite_imageview_item });
        // One loader per getView call serves the avatar and every thumbnail of this post. Its
        // callback closes over this call's image list and grid adapter.
        final ImageTask mImageTask = new ImageTask();
        viewHolder.inviterImageView.setTag(mImageTask);//行被复用后，之前那一行迟到的头像不再显示
        mImageTask.setImageTaskCallback(new ImageTaskCallback() {
            @Override
            public void imageLoaded(int position, Bitmap imageDrawable) {
                try {
                    // Slot -1 is the avatar, shown only while the avatar view's tag still holds
                    // this loader. For -1 the list lookup below throws IndexOutOfBoundsException,
                    // which the empty catch absorbs. For slot i, the Bitmap replaces the URL
                    // string of the i-th thumbnail before the grid redraws.
                    if (position == -1 && viewHolder.inviterImageView.getTag() == mImageTask) {
                        viewHolder.inviterImageView.setImageBitmap(imageDrawable);//用户头像
                    }
                    smallImageList.get(position).put("image", imageDrawable);//装载帖子图片
                    inviteAdapter.notifyDataSetChanged();//gridview刷新图片显示
                } catch (Exception exception) {
                }
            }
        });
        try {
            // headimage must be present. Any exception in this block is printed and stops the
            // remaining thumbnail requests.
            String imgStringUrl = mMyInviteList.get(position).get("headimage")
                    .toString();
            // The MD5 of each URL is used as its file name under AppLife/img/, so the same URL
            // always maps to the same file name.
            String imageFileName = MD5.getMD5Str(imgStringUrl);
            mImageTask.get(-1, FileOperation.getSDFolderPath("AppLife/img/"), imageFileName,imgStringUrl);//载入用户头像
            // Each request uses the list index as its slot, so the callback can put each Bitmap
            // back into its own entry and refresh the grid as results arrive.
            for (int i = 0; i < smallImageList.size(); i++) {
                String imgStringUrlSmall = smallImageList.get(i).get("image")
                        .toString();
                String imageFileNameSmall = MD5.getMD5Str(imgStringUrlSmall);
                mImageTask.get(i, FileOperation.getSDFolderPath("AppLife/img/"),
                        imageFileNameSmall, imgStringUrlSmall);//载入帖子图片
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewHolder.myInviteGridView.setAdapter(inviteAdapter);
        // The adapter itself handles row clicks; see onClick at the end of the class.
        viewHolder.parentView.setOnClickListener(this);//点击跳转到详情页面
        viewHolder.inviteContentTextView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The tag written in getView gives the post position currently bound to this
                // recycled row.
                int positions = (Integer) v.getTag();
                Intent intent = new Intent(mContext, InviteInfoActivity.class);//转跳
                intent.putExtra("tieid", Integer.valueOf(mMyInviteList.get(positions).get("tie_id").toString()));
                mContext.startActivity(intent);
            }
        });
        viewHolder.inviteContentTextView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int positions = (Integer) v.getTag(); //获取长按点击对象
                CopyPopupWindow ppw = new CopyPopupWindow();
                // The popup offset comes from the text view's bottom edge. For example, a bottom
                // of 200 gives x 100 and y 300; R.id.commentTV is passed along with the post text.
                int y = viewHolder.inviteContentTextView.getBottom() * 3 / 2;
                int x = viewHolder.inviteContentTextView.getBottom() / 2;
                ppw.showPopupWindow(mContext, R.id.commentTV, x, y, mMyInviteList.get(positions).get("content").toString());
                return true;//已处理，松手时不再当作点击进入详情
            }

        });
        viewHolder.shareView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = (String) v.getTag();
                // For example, content 你好 becomes 【贴吧@身边】你好。点我, then the DownLoad_Link string
                // resource, then 下载.
                str = "【贴吧@身边】" + str + "。点我" + mContext.getString(R.string.DownLoad_Link) + "下载";
                ShareBySMS.share(mContext, str);
            }
        });
        viewHolder.operationImageView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                int pos = (Integer) v.getTag(); //获取点击对象
                // pos is read from the button's tag at click time, so a recycled row acts on the
                // post it now shows.
                MyInvitePopupWindow(mContext, viewHolder.operationImageView,pos); //处理对话框事件
            }
        });
        viewHolder.myInviteGridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The grid's own tag holds the post position and the cell position is not used, so
                // any image opens the same post.
                int positions = (Integer) parent.getTag();
                Intent intent = new Intent(mContext, InviteInfoActivity.class);//转跳
                intent.putExtra("tieid", Integer.valueOf(mMyInviteList.get(positions).get("tie_id").toString()));
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    public void Init() {
    }

    /**
     * 监听对话框
     *
     */
    public void MyInvitePopupWindow(final Context context, View parent,final int pos) {
        // Builds a full-width popup from paipai_popup, relabels the camera button as 删除 and hides
        // the album button. The popup is shown at the top of the window that contains parent.
        Button camera, photoAlbum, cancel;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.paipai_popup, null);// 一个自定义的布局，作为显示的内容
        popupWindow = new PopupWindow(context);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        // A background drawable is set so that the outside-touchable setting can dismiss the
        // popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true); // 设置可以点击
        popupWindow.setContentView(v);
        //点击位置，实例化PopupWindow
        popupWindow.showAtLocation(parent, Gravity.TOP, 0, 0);
        popupWindow.update();// 更新popupWindow的状态
        camera = (Button) v.findViewById(R.id.popup_camera);
        photoAlbum = (Button) v.findViewById(R.id.popup_photoAlbum);
        cancel = (Button) v.findViewById(R.id.popup_cancel);
        camera.setText("删除"); //控件功能
        camera.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();

                // The server receives tie_id as a form field of the delete action. The post is
                // removed from the list only in onPostOK.
                String[] name = {"tie_id"};
                String[] values = {mMyInviteList.get(pos).get("tie_id").toString()};
                SamDebug.println("贴吧主帖ID:"+mMyInviteList.get(pos).get("tie_id").toString());
                String url = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=gettiedelete";
                PostData1 pht = new PostData1(url, name, values);
                pht.postBringString(new StringBuilder());
                pht.setonPostOK(new PostData1.PostOKListener() {
                    @Override
                    public void onPostOK() {
                        // pos was fixed when the popup opened, and removing it shifts later posts
                        // down by one. The refresh goes through the static
                        // MyInviteListActivity.adapter, which has to be the adapter showing this
                        // list.
                        mMyInviteList.remove(pos);
                        MyInviteListActivity.adapter.notifyDataSetChanged();
                        Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
                    }
                });
                pht.setonPostFail(new PostData1.PostFailListener() {
                    @Override
                    public void onPostFail() {
                        Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // Only the delete and cancel buttons are offered.
        photoAlbum.setVisibility(View.GONE);
        photoAlbum.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

            }
        });
        cancel.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        //点击弹出框以外的区域时关闭
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // A release above the top of pop_layout dismisses the popup. For example, with
                // pop_layout at top 800, a release at y 300 closes it. Returning true consumes
                // every touch on the content view.
                int height = v.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        popupWindow.dismiss();
                    }
                }
                return true;
            }
        });
    }


    @Override
    public void onClick(View view) {
        // Expects the clicked view's tag to be a ViewHolder; its mPosition is the position last
        // bound to that row.
        ViewHolder viewHolder = (ViewHolder) view.getTag();//转跳传参
        Intent intent = new Intent(mContext, InviteInfoActivity.class);//转跳页面
        // tie_id must parse as an integer. It is sent as the tieid extra, as on the other click
        // paths.
        intent.putExtra("tieid", Integer.valueOf(mMyInviteList.get(viewHolder.mPosition).get("tie_id").toString()));
        mContext.startActivity(intent);
    }
}

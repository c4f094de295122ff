/*
 * Hosts the "my comments" screen: a custom title bar with two close buttons, and a radio group
 * that switches between a received-comments fragment and a sent-comments fragment in one
 * container. The received-comments fragment is added at start. Each fragment is created only once
 * per activity and reused by replace on later switches. The static instance field exposes the
 * running activity.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.selnelin.applife.R;

public class MyCommentActivity extends Activity 
{
	public static MyCommentActivity instance = null;
	private FragmentTransaction  transaction;
	public TextView  titleView = null; // 标题栏文字
	public ImageView  imageButton1 = null; // 标题栏左边的图标
	public ImageView  imageButton2 = null; // 标题栏右边的图标	
	
	//单选
	private RadioGroup radioGroup = null;	
	private MySendCommentFragment mySendCommentFragment = null;
	private MyReceCommentFragment myReceCommentFragment = null;
	
    public void TitleOperation()
    {
    	titleView = (TextView)findViewById(R.id.titleTextView);
    	imageButton1 = (ImageButton)findViewById(R.id.imageButton1);
    	imageButton2 = (ImageButton)findViewById(R.id.imageButton2);
    	
    	titleView.setText("我的评论");
    	// finish runs on the first touch event of any kind, such as the initial press, not only on
    	// a completed click.
    	imageButton1.setOnTouchListener(new View.OnTouchListener() 
         {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{	
				finish();
				return false;
			}
		});
    	imageButton2.setVisibility(View.VISIBLE);
    	imageButton2.setOnTouchListener(new View.OnTouchListener()
    	{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Also closes PostInvitationActivity when its static instance is set.
				if(PostInvitationActivity.instance != null)PostInvitationActivity.instance.finish();
				finish();
				return false;
			}
		});
    }
	
    protected void onCreate(Bundle savedInstanceState)
    {
        //加窗口风格与自定义标题
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycomment_layout);          
        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout );  
        
        Init();

	}
    
    private void Init()
    {
    	//标题
        TitleOperation();
        
        instance = this;
    	  
    	radioGroup = (RadioGroup)findViewById(R.id.radiogroup);
    	
        // The button is checked before the listener is attached, so this does not trigger the
        // listener; the fragment is added directly below.
        radioGroup.check(R.id.receCommentRadioButton);	
        
    	//默认显示 收到的评论
        if(myReceCommentFragment==null)
    	{
        	myReceCommentFragment= new MyReceCommentFragment();
    	} 
    	
    	transaction = getFragmentManager().beginTransaction();
    	// add is used because the container is still empty here; later switches use replace.
    	transaction.add(R.id.frameLayoutContainer, myReceCommentFragment); 
    	transaction.commit();	 
    	
    	radioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() 
    	{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{
				switch(checkedId)
				{
					case R.id.receCommentRadioButton:
						if(myReceCommentFragment == null)
					    {
							myReceCommentFragment = new MyReceCommentFragment();				   
						}
				        // A committed transaction cannot be reused, so each switch begins a new
				        // one.
				        transaction =getFragmentManager().beginTransaction();
				        transaction.replace(R.id.frameLayoutContainer,myReceCommentFragment);
				        transaction.commit(); 
						break;
					case R.id.sendCommentRadioButton:	
						if(mySendCommentFragment == null)
					    {
							mySendCommentFragment = new MySendCommentFragment();
						}
				        transaction =getFragmentManager().beginTransaction();
				        transaction.replace(R.id.frameLayoutContainer,mySendCommentFragment);
				        transaction.commit(); 
						break;
				}
			}
		});	
    }  
}

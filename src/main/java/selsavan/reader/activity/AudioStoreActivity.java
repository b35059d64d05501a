/*
 * Hosts a BookCityCategoryFragment in audio_tab_content through the static fragments list, and
 * starts the Player service. When bookmarks exist in DataBaseService, it reads a saved book id
 * from a private file and picks the matching bookmark as currentBookMark. switchTab and showTab
 * move between entries of fragments with animated transactions and record the shown index in
 * currentTab. The title buttons open the search and player screens when a network is available.
 * The database helper is released in onDestroy.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.config.Messages;
import selsavan.reader.core.DataBaseService;
import selsavan.reader.detail.BookCityCategoryFragment;
import selsavan.reader.entity.BookMarkEntity;
import selsavan.reader.player.Player;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.PlayerBroadcast;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.view.TitleView;

/**
 * 音频中心，主页
 */
public class AudioStoreActivity extends BaseActivity{
	/**
	 * This list is static, so it outlives any one activity. Each onCreate refills it through
	 * initViews with this activity's fragment: the one the system restores, or a new one.
	 */
	public static List<Fragment> fragments = new ArrayList<Fragment>(1);
	private TitleView titleView; 
	/**
	 * Index into fragments of the shown tab. It starts at 0, is set only by showTab, and picks the
	 * fragment that getCurrentFragment returns.
	 */
	private int currentTab;
	//搜索标志
	private final int REQUEST_SEARCH = 10;
	//书签标志
	private final int REQUEST_PLAYER = 11;
	//数据库操作类的实例化
	protected DataBaseService bookMarkStore = new DataBaseService(this);
	/**
	 * Bookmark whose book id equals the whole bookmark file content. It stays null when the file
	 * is missing or nothing matches.
	 */
	private BookMarkEntity currentBookMark = null;
	//书签的列表对象
	private List<BookMarkEntity> bookMarks = null;
	//保存书签的文件名称
	private String bookMarkFileName = Messages.PLAYER_FILE_NAME;
	//从手机中读取书签id的文件输入流
	private FileInputStream inputStream = null;
	//输出流，保存书签id文件的输出流
	ByteArrayOutputStream outputBuffer = null;
	private long lastUpdate = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, which looks up the title view and the fragment
		// container.
		setContentView(R.layout.audio_main);
		initViews();
		//对播放服务进行启动
		Intent intent = new Intent();
		intent.setClass(this, Player.class);
		// Runs on every creation of the screen; startService on a running service does not create
		// a second instance.
		startService(intent);
		// The result is used with size() directly, so it must not be null.
		bookMarks = bookMarkStore.getAllBookMarks();
		//当存在已经存储的书签记录时
		if(bookMarks.size() != 0){
	    	try{
	    		//查找到存储书签id的文件
	    		inputStream = this.openFileInput(bookMarkFileName);
	    		outputBuffer = new ByteArrayOutputStream();
	    		//读取的缓存
	    		byte[] buf = new byte[1024];
	    		while(true){
	    			//从流中读入数据
	    			int byteCount = inputStream.read(buf);
	    			if(byteCount != -1){
	    				outputBuffer.write(buf, 0, byteCount);
	    			}else{
	    				break;
	    			}
	    		}
	    		// Closing a ByteArrayOutputStream has no effect, so toString still works after
	    		// this.
	    		outputBuffer.close();
	    		inputStream.close();
	    		// The loop does not stop at a match, so if several bookmarks match, the last one
	    		// wins.
	    		for(int i=0;i<bookMarks.size();i++){
	    			//如果书签的书籍ID与文件中保存的ID相等
	    			if(bookMarks.get(i).getBookId().equals(outputBuffer.toString())){
	    				//将当前书签赋值给正在使用的书签
	    				currentBookMark = bookMarks.get(i);
	    			}
	    		}
	    	}catch(FileNotFoundException e){
	    		// A missing file only leaves currentBookMark null.
	    		e.printStackTrace();
	    	}catch(IOException e){
				System.out.println(e.toString());
	    	}finally{
	    		try {
					if(outputBuffer != null){
						outputBuffer.close();
					}
					if(inputStream!=null){
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	//查找当前书签对应的书籍
	    	if(bookMarkStore != null && currentBookMark != null && bookMarkStore.getBookById(currentBookMark.getBookId()) == null){
	    		return;
			}
		}
	}
	/**
	 * 初始化界面
	 */
	private void initViews(){
		titleView = (TitleView)findViewById(R.id.audio_main_title);
		titleView.setTitleViewClickListener(new TitleButtonListener());
		//新建fragment对象，替换上一个实例留下的
		fragments.clear();
		//重建时沿用系统恢复的fragment
		Fragment restored = getSupportFragmentManager().findFragmentById(R.id.audio_tab_content);
		// The restored fragment is already in the container, so it is reused without a
		// transaction. Adding a new one as well would put two fragments there.
		if(restored != null){
			fragments.add(restored);
			return;
		}
		fragments.add(new BookCityCategoryFragment());
		//对fragment进行管理
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.audio_tab_content,fragments.get(0));
		// commitAllowingStateLoss does not throw after state was saved, but this transaction may
		// then be missing from the saved state.
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * 点击tab后切换界面
	 */
	public void switchTab(RadioGroup group, int index) {
		// index must be a valid position in fragments. The current fragment gets onPause directly,
		// and an already-added target gets onResume directly. A target that is not yet added is
		// added in the same transaction, which commits only after showTab.
		Fragment fragment = fragments.get(index);
		FragmentTransaction transaction = this.beginAnimatedTransaction(index);
		getCurrentFragment().onPause();
		if(fragment.isAdded()){
			fragment.onResume();
		}else{
			transaction.add(R.id.audio_tab_content,fragment);
		}
		this.showTab(index);
		transaction.commitAllowingStateLoss();
	}
	
	public int getCurrentTab(){
		return currentTab;
	}
	//获得当前fragment
	public Fragment getCurrentFragment(){
		return fragments.get(currentTab);
	}
	//改变tab时的动画
	private FragmentTransaction beginAnimatedTransaction(int index){
		// Called while currentTab is still the old tab: a higher index slides left, and an equal
		// or lower one slides right. For example, going from 0 to 1 uses slide_left_in and
		// slide_left_out.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		//如果切换到后面一页
		if(index > currentTab){
			transaction.setCustomAnimations(R.anim.slide_left_in,R.anim.slide_left_out);
		}
		else{
			transaction.setCustomAnimations(R.anim.slide_right_in,R.anim.slide_right_out);
		}
		return transaction;
	}
	//显示点击到的tab
	private void showTab(int idx){
		// Each fragment gets its own transaction that shows it when its index equals idx and hides
		// it otherwise. currentTab changes only after the loop, so every transaction animates in
		// the same direction.
		for(int i=0;i<fragments.size();i++){
			Fragment fragment = fragments.get(i);
			FragmentTransaction transaction = this.beginAnimatedTransaction(idx);
			//如果当前idx=i，则显示，否则隐藏。
			if(idx == i){
				transaction.show(fragment);
			}
			else{
				transaction.hide(fragment);
			}
			transaction.commitAllowingStateLoss();
		}
		this.currentTab = idx;
	}
	private void saveToFile(String s){
    	FileOutputStream fos = null;
    	try {
        	// Mode 0 is MODE_PRIVATE, which replaces any earlier content. The bytes use the
        	// platform charset, as does the read in onCreate.
        	fos = this.openFileOutput(bookMarkFileName, 0);
        	fos.write(s.getBytes());
        	fos.flush();
        	fos.close();
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}finally{
    		try {
    			if(fos != null){
    				fos.close();
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//每次退出之后，释放数据库。
		bookMarkStore.releaseHelper();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//隐藏掉播放器的界面
		PlayerBroadcast.notifyPlayerHide(this);
	}
	
	class TitleButtonListener implements TitleView.TitleClickListener{
		/**
		 * Both buttons check the network first and show the same toast when offline. Search opens
		 * SearchAudioActivity with REQUEST_SEARCH, and the right button opens PlayerActivity with
		 * REQUEST_PLAYER.
		 */
		@Override
		public void onSearchClick(View v) {
			//进行网络检测
			if(NetworkUtil.isNetworkAvailable(AudioStoreActivity.this)){
				Intent intent = new Intent();
				intent.setClass(AudioStoreActivity.this, SearchAudioActivity.class);
				startActivityForResult(intent, REQUEST_SEARCH);
			}else{
				ToastUtil.show(AudioStoreActivity.this,"请开启网络再试~");
			}		
		}
		//跳转到播放器页面
		@Override
		public void onRightClick(View v) {
			if(NetworkUtil.isNetworkAvailable(AudioStoreActivity.this)){
				Intent intent = new Intent();
				intent.setClass(AudioStoreActivity.this, PlayerActivity.class);
				startActivityForResult(intent, REQUEST_PLAYER);
			}else{
				ToastUtil.show(AudioStoreActivity.this,"请开启网络再试~");
			}		
		}
		
	}	
}

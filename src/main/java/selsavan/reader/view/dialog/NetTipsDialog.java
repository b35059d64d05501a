/*
 * Shows a full-screen network-status prompt with two buttons. Cancel only closes it, while confirm
 * first runs the optional ConfirmListener callback and then closes it, so the callback runs while
 * the dialog is still showing.
 */
package selsavan.reader.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import selsavan.reader.R;

/**
 * 介绍：自定义网络状态提示Dialog
 *
 */
public class NetTipsDialog extends BaseDialog implements View.OnClickListener {
    private Button cancelButton;      //取消按钮
    private Button confirmButton;     //确认按钮
    /**
     * Null is allowed, because onClick checks before calling it; setListener can replace it after
     * construction.
     */
    private ConfirmListener listener; //点击事件监听器

    /**
     * 构造函数
     * @param context 上下文
     * @param listener 回调监听器
     */
    public NetTipsDialog(Context context, ConfirmListener listener) {
        super(context);
        
        contentView = getLayoutInflater().inflate(R.layout.nettips_dialog, null); 
        setSizeByScreenRatio(1.0f, 1.0f);
        
        this.listener = listener;
        
        //获取控件
        cancelButton = (Button) findViewById(R.id.nettips_cancel_btn);
        confirmButton = (Button) findViewById(R.id.nettips_confirm_btn);
        
        //注册点击事件
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id fall through the switch and do nothing.
        switch(v.getId()) {
            case R.id.nettips_cancel_btn:
                //关闭对话框
                this.dismiss();
                break;
            case R.id.nettips_confirm_btn:
                //执行回调
                if(listener!=null) {
                    listener.onConfirm();
                }
                //关闭对话框
                this.dismiss();
                break;
        }
    }
    
    /**
     * 点击回调事件接口
     *
     */
    public interface ConfirmListener {
        public void onConfirm();
    }
    
    //设置回调监听器
    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

}

/*
 * Shows a grid of share targets inside a hosting FragmentActivity. onPostCreate takes the
 * ShareContent parked in ShareDispatcher under the intent's id, builds the target list and
 * attaches it to the grid. A tap either copies the intent's code to the clipboard and finishes at
 * once, or hands the content to a new ShareDispatcher and remembers whether a share was launched.
 * The next resume after such a launch reports success and finishes. A missing intent, id or
 * content finishes the screen before anything is shown.
 */
package com.netease.mpay.sharer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.ActivityHandler;
import com.netease.mpay.MpayConfig;
import com.netease.mpay.OrientationUtil;
import com.netease.mpay.widget.R;

import java.util.ArrayList;

public class ShareActivity extends ActivityHandler implements AdapterView.OnItemClickListener {

    /**
     * Distinct from RETURN_SUCCESS (200), which onResume reports after a share app was launched.
     */
    private static final int RESULT_CODE_COPY_CODE = 100;

    ShareContent content;
    GridView gridView;
    ArrayList<ShareItem> items;
    String code;

    /**
     * Set by onItemClick from ShareDispatcher.share; once true, the next onResume sets success and
     * finishes.
     */
    boolean shareLaunched = false;

    public ShareActivity(FragmentActivity activity) {
        super(activity);
    }

    /**
     * Fills items in fixed grid order: Yixin friend and timeline, Weixin friend and timeline,
     * Weibo, QQ friend, Qzone, then copy code. The adapter and onItemClick both index this list by
     * position. Example: with none of the apps installed, no code, and a UrlShareContent of type
     * WEB, the list is Yixin timeline, Weibo, Qzone.
     */
    private void buildShareItems() {
        items = new ArrayList<ShareItem>();
        
        boolean isYixinInstalled = YixinHandler.isYixinAvailable(activity);
        if (isYixinInstalled) {
            ShareItem item = new ShareItem();
            item.type = ShareDispatcher.TYPE_YIXIN_FRIEND;
            item.iconRes = R.drawable.netease_mapy__share_yixin_friend;
            item.titleRes = R.string.netease_mpay__share_with__yixin_friend;
            items.add(item);
        }
        if (isYixinInstalled || (content instanceof UrlShareContent)) {
            ShareItem item = new ShareItem();
            item.type = ShareDispatcher.TYPE_YIXIN_TIMELINE;
            item.iconRes = R.drawable.netease_mapy__share_yixin_timeline;
            item.titleRes = R.string.netease_mpay__share_with__yixin_timeline;
            items.add(item);
        }
        if (WeixinHandler.isWeixinAvailable(activity)) {
            { 
            ShareItem item = new ShareItem();
            item.type = ShareDispatcher.TYPE_WEIXIN_FRIEND;
            item.iconRes = R.drawable.netease_mapy__share_weixin_friend;
            item.titleRes = R.string.netease_mpay__share_with__weixin_friend;
            items.add(item);
            }
            {
            ShareItem item = new ShareItem();
            item.type = ShareDispatcher.TYPE_WEIXIN_TIMELINE;
            item.iconRes = R.drawable.netease_mapy__share_weixin_timeline;
            item.titleRes = R.string.netease_mpay__share_with__weixin_timeline;
            items.add(item);
            }
        }

        if (WeiboHandler.isWeiboAvailable(activity) || content instanceof UrlShareContent) {
            ShareItem item = new ShareItem();
            item.type = ShareDispatcher.TYPE_SINA_WEIBO;
            item.iconRes = R.drawable.netease_mapy__share_weibo;
            item.titleRes = R.string.netease_mpay__share_with__weibo;
            items.add(item);
        }
        
        boolean isQQInstalled = QQHandler.isQQAvailable(activity);
        // QQ friend sharing is skipped for plain text content.
        if (isQQInstalled && (content.contentType != ShareContent.ContentType.PLAIN)) {
            ShareItem item = new ShareItem();
            item.type = ShareDispatcher.TYPE_QQ_FRIEND;
            item.iconRes = R.drawable.netease_mapy__share_qq_friend;
            item.titleRes = R.string.netease_mpay__share_with__qq_friend;
            items.add(item);
        }
        // Qzone is offered only for web content, and for URL content even without QQ installed.
        if ((isQQInstalled || (content instanceof UrlShareContent)) && (content.contentType == ShareContent.ContentType.WEB)) {
            ShareItem item = new ShareItem();
            item.type = ShareDispatcher.TYPE_QZONE;
            item.iconRes = R.drawable.netease_mapy__share_qq_qzone;
            item.titleRes = R.string.netease_mpay__share_with__qq_qzone;
            items.add(item);
        }

        // The copy entry exists only when the intent carried a code, which is why onItemClick can
        // trim code without a null check.
        if (code != null) {
            ShareItem item = new ShareItem();
            item.type = ShareDispatcher.TYPE_COPY_CODE;
            item.iconRes = R.drawable.netease_mapy__share_copy_code;
            item.titleRes = R.string.netease_mpay__share_with__copy_code;
            items.add(item);
        }
    }
    
    
    /**
     * Called from both onCreate and onPostCreate; a null intent or an absent fullscreen extra
     * gives the normal theme.
     */
    private void applyTheme() {
        Intent intent = activity.getIntent();
        boolean isFullscreen = (intent != null) && intent.getBooleanExtra("fullscreen", false);
        activity.setTheme(isFullscreen ? R.style.NeteaseMpay_Share_Theme_FullScreen : R.style.NeteaseMpay_Share_Theme );
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        applyTheme();
    }
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        applyTheme();
        
        Intent intent = activity.getIntent();
        if (intent == null) {
            onFinish();
            return;
        }
        
        // -1 is the default when the extra is absent, so a missing id and a negative one are both
        // rejected.
        int contentId = intent.getIntExtra("content", -1);
        if (contentId < 0) {
            onFinish();
            return;
        }
        // takeContent also removes the entry, so the same id cannot be shown twice; a second take
        // yields null and the screen finishes.
        content = ShareDispatcher.takeContent(contentId);
        if (content == null) {
            onFinish();
            return;
        }
        
        code = intent.getStringExtra("code");
        
        MpayConfig config = (MpayConfig) intent
                .getSerializableExtra("2");
        // After this line config is never null, so the orientation call always gets a value.
        config = (config == null ? new MpayConfig() : config);
        
        OrientationUtil.setOrientation(activity, config.mScreenOrientation);
        
        // Must run after content and code are set, since both decide which entries exist, and
        // before the adapter is attached.
        buildShareItems();
        
        activity.setContentView(R.layout.netease_mpay__share_layout);
        gridView = (GridView) activity.findViewById(R.id.netease_mpay__share_grid);
        gridView.setAdapter(new ShareItemAdapter());
        gridView.setOnItemClickListener(this);

        View cancel = activity.findViewById(R.id.netease_mpay__share_cancel);
        cancel.setOnClickListener(new CancelClickListener(this));
        
    }
    
    @Override
    public void onResume() {
        // When share returned false the flag stays false and the picker stays open for another
        // choice.
        if (shareLaunched) {
            activity.setResult(ShareDispatcher.RETURN_SUCCESS);
            activity.finish();
        }
        super.onResume();
    }
    
    @Override
    public void onFinish() {
        super.onFinish();
        
        // show exit animation
        activity.overridePendingTransition(0, R.anim.netease_mpay__share_activity_exit);
    }
    
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // position maps straight into items because the adapter builds its rows from the same list
        // in the same order.
        int type = items.get(position).type;
        
        if (type == ShareDispatcher.TYPE_COPY_CODE) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(code.trim());
            
            activity.setResult(RESULT_CODE_COPY_CODE);
            activity.finish();
        } else {
            // A new ShareDispatcher per tap, so no handler carries over between taps.
            shareLaunched = new ShareDispatcher(activity).share(content, type);
        }
    }
    
    private class ShareItem {
        int type;
        int titleRes;
        int iconRes;
    }
    
    /**
     * getItem and getItemId return placeholders, so the click handler goes by position instead.
     */
    private class ShareItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // items is null until buildShareItems runs, so the grid counts as empty then.
            return (items == null) ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a new row is inflated and given a ViewHolder; recycled rows keep theirs in the
            // tag, so the view lookups run once per row.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.netease_mpay__share_item, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            ShareItem item = items.get(position);

            holder.icon.setImageResource(item.iconRes);
            holder.title.setText(item.titleRes);
            
            return convertView;
        }
        
        private class ViewHolder {
            ImageView icon;
            TextView title;
        }

    }
}

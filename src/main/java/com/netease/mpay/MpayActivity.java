/*
 * Hosts the payment and recharge pages. `onCreate` reads the Intent's category, builds the
 * matching `ActivityHandler` and closes immediately if none matches. After that, every lifecycle,
 * menu, result, configuration and back-key callback is forwarded to the handler. Apart from
 * `onCreate`, each forwarded lifecycle callback runs the framework's super call before the
 * handler.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.netease.mpay.support.v7.app.ActionBarActivity;

/**
 * 支付页面的宿主: 按启动时的类别创建页面, 并把生命周期、菜单、结果、配置变化和返回键转给它
 *
 */
public class MpayActivity extends ActionBarActivity {

    ActivityHandler handler;

    /**
     * Public form used by callers outside the package; it always targets this activity class.
     */
    public static Intent getLaunchIntent(Activity activity, String category, Bundle extras) {
        return getLaunchIntent(activity, MpayActivity.class, category, extras);
    }

    // 类别放在 Intent 的 category 里, 不会与页面之间传递的 extras 冲突
    static Intent getLaunchIntent(Activity activity, Class<?> host, String category, Bundle extras) {
        Intent intent = new Intent(activity, host);
        intent.addCategory(category);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * Maps each category to a page. "mcard" and "recharge_mcard" share one page, as do "recharge"
     * and "recharge_currency_select"; an unknown category yields null.
     */
    ActivityHandler createHandler(String category) {
        if ("pay".equals(category)) {
            return new PayResultDelegate(this);
        } else if ("epay".equals(category)) {
            return new EcardPayActivity(this);
        } else if ("alipay".equals(category)) {
            return new AlipayPayActivity(this);
        } else if ("uppay".equals(category)) {
            return new UnionPayWebPage(this);
        } else if ("mcard".equals(category) || "recharge_mcard".equals(category)) {
            return new AccountDialog(this);
        } else if ("recharge".equals(category) || "recharge_currency_select".equals(category)) {
            return new RechargePage(this);
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Only the first category in the Intent's set is used.
        if (intent.getCategories() != null) {
            handler = createHandler(intent.getCategories().iterator().next());
        }
        // `super.onCreate` still has to run, because the framework requires it, even though the
        // activity closes at once.
        if (handler == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        // 页面在 onCreate 里设置主题, 所以要先于 Activity 的 onCreate
        handler.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Content is built after `super.onCreate`, once the theme set in `handler.onCreate` has
        // taken effect.
        handler.onCreateContent(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The super call comes first, so the page sees the activity's post-create state.
        super.onPostCreate(savedInstanceState);
        if (handler != null) {
            handler.onPostCreate(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler != null) {
            handler.onResume();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (handler != null) {
            handler.onPostResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            handler.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handler.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return handler.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The page gets the first chance at a menu item, and the default handling runs only when
        // it returns false.
        return handler.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The default back behavior, closing the activity, happens only when the page does not
        // handle back itself.
        if (!handler.handleBackPressed()) {
            super.onBackPressed();
        }
    }
}

/*
 * Provides a welcome-back view that shows a channel logo and a message, and reports its size from
 * the inflated layout's params. The constructor inflates and fills the layout once. getView,
 * getWidth and getHeight then return that same layout and its stored size.
 */
package com.netease.mpay;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.mpay.widget.R;
import com.netease.mpay.widget.ViewProvider;

public class WelcomeBackView implements ViewProvider {
    private WelcomeBackLayout layout;

    /**
     * Inflates the welcome-back layout into itself and keeps references to the logo and message
     * views for setContent.
     */
    private class WelcomeBackLayout extends LinearLayout {
        private ImageView channelLogo;
        private TextView messageView;
        public int width;
        public int height;

        public WelcomeBackLayout(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.netease_mpay__login_welcome_back, this);
            View mainLayout = findViewById(R.id.netease_mpay__login_welcome_back_layout);
            channelLogo = (ImageView) findViewById(R.id.netease_mpay__login_channel_logo);
            messageView = (TextView) findViewById(R.id.netease_mpay__login_message);

            // Width and height come from the root view's layout params as declared in the XML.
            // They can be fixed pixel sizes or the MATCH_PARENT and WRAP_CONTENT constants, -1 and
            // -2.
            width = mainLayout.getLayoutParams().width;
            height = mainLayout.getLayoutParams().height;
        }

        public void setContent(Drawable logo, String message) {
            channelLogo.setImageDrawable(logo);
            messageView.setText(message);
        }
    }

    /**
     * The logo and message are set once here. WelcomeBackView offers no way to change them later.
     */
    public WelcomeBackView(Context context,  Drawable logo, String message) {
        layout = new WelcomeBackLayout(context);
        layout.setContent(logo, message);
    }

    @Override
    public LinearLayout getView() {
        return layout;
    }

    @Override
    public int getWidth() {
        return layout.width;
    }

    @Override
    public int getHeight() {
        return layout.height;
    }
}

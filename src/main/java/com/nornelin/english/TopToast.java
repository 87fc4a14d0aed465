/*
 * Shows a custom toast stretched across the top of the screen just below the host activity's
 * action bar, with a configurable background color resource and duration. The constructors keep
 * the activity, which is used only to read the action bar height from its theme, and build the
 * Toast from Globals.instance. show inflates a fresh layout on each call, and hide cancels the
 * toast and hides the message text of the last shown layout.
 */
package com.nornelin.english;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

public class TopToast {
    private Button button;
    private TextView messageText;
    private Toast m_Toast;
    private Activity m_Activity;
    /**
     * Passed straight to Toast.setDuration; the second constructor stores whatever int it is
     * given.
     */
    private int time = Toast.LENGTH_LONG;
    /**
     * A color resource id, not a color value: show resolves it through getResources().getColor, so
     * setBackColor must also receive a resource id.
     */
    private int color = R.color.red;
    private String url;

    public TopToast(Activity activity) {
        m_Activity = activity;
        m_Toast = new Toast(Globals.instance);
        time = Toast.LENGTH_LONG;
    }

    public TopToast(Activity activity, int lengthTimeToast) {
        m_Activity = activity;
        m_Toast = new Toast(Globals.instance);
        time = lengthTimeToast;
    }
    public TopToast(Activity activity, String url) {
        m_Activity = activity;
        this.url = url;
        m_Toast = new Toast(Globals.instance);
        time = Toast.LENGTH_LONG;
    }

    @SuppressWarnings("deprecation")
    public void show(String message) {
        LayoutInflater inflater = (LayoutInflater) Globals.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.custom_toast_layout, null);
        layout.setBackgroundColor(Globals.instance.getResources().getColor(color));
        messageText = (TextView) layout.findViewById(R.id.toast_mes_text);
        button = (Button) layout.findViewById(R.id.toast_button);

        messageText.setText(message);
        // Place the toast across the top, just below the action bar
        TypedArray styledAttributes = m_Activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        // If the theme defines no actionBarSize, getDimension falls back to 0 and the toast sits
        // at the very top.
        int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        m_Toast.setGravity(Gravity.START | Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, mActionBarSize);
        m_Toast.setDuration(time);
        m_Toast.setView(layout);
        m_Toast.show();
    }

    public void setBackColor(int color) {
        this.color = color;
    }

    public void hide() {
        // m_Toast is set by every constructor, and messageText stays null until show has run.
        if (m_Toast != null)
            m_Toast.cancel();

        // A later show inflates a new layout, so text hidden here is visible again the next time.
        if (messageText != null)
            messageText.setVisibility(TextView.GONE);
    }

}

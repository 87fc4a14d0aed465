/*
 * Modal dialog with a buy button and a close button. Buy starts ShopActivity through the host
 * activity kept from the constructor, and either button dismisses the dialog.
 */
package com.nornelin.english;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class CustomDialogClass extends Dialog implements
        android.view.View.OnClickListener {

    public Activity activity;
    public Button  dialog_buy_btn,dialog_close_btn;

    public CustomDialogClass(Activity activity) {
        super(activity);
        this.activity = activity;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_layout);
        this.dialog_buy_btn = (Button)findViewById(R.id.dialog_buy_btn);
        this.dialog_close_btn = (Button)findViewById(R.id.dialog_close_btn);
        this.dialog_buy_btn.setOnClickListener(this);
        this.dialog_close_btn.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_buy_btn:
                goShopActivity();
                this.dismiss();
                break;
            case R.id.dialog_close_btn:
                this.dismiss();
                break;
            default:
                break;
        }
        // Runs for every click, so the dialog also closes for an id not matched above.
        dismiss();
    }
    public void goShopActivity(){
        Intent intent = new Intent(this.activity, ShopActivity.class);
        this.activity.startActivity(intent);
    }

}

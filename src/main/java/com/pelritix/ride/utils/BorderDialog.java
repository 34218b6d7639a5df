/*
 * Dialog with end-ride and continue-ride buttons that report the choice to EndRideCallBack as a
 * number. The constructor calls show(), so initView has run and setContent can be used right after
 * construction. Neither button dismisses the dialog itself, so the caller decides when it closes.
 */
package com.pelritix.ride.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelritix.ride.R;

public class BorderDialog extends Dialog implements View.OnClickListener {

  private TextView content;
  private Button button;
  private Button buttonTwo;
  private EndRideCallBack endRideCallBack;

  //自定义回调
  public BorderDialog(Context context, EndRideCallBack endRideCallBack,
      int theme) {
    super(context, R.style.myDialog);
    this.endRideCallBack = endRideCallBack;
    show();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.border_dialog);
    // Unlike the other dialogs, an outside tap closes this one without calling the callback.
    setCanceledOnTouchOutside(true);
    initView();
  }

  private void initView() {
    content = (TextView) findViewById(R.id.parking_dialog_content);
    CommonUtils.setFont(getContext(), findViewById(R.id.border_dialog_title_text),
        "Montserrat-SemiBold");
    CommonUtils.setFont(getContext(), content, "Montserrat-SemiBold");
    button = (Button) findViewById(R.id.end_ride_btn);
    button.setOnClickListener(this);
    buttonTwo = (Button) findViewById(R.id.continue_ride_btn);
    buttonTwo.setOnClickListener(this);
    CommonUtils.setFont(getContext(), button, "Montserrat-SemiBold");
    CommonUtils.setFont(getContext(), buttonTwo, "Montserrat-SemiBold");
  }

  /**
   * content exists only after onCreate, which show() in the constructor has already run.
   */
  public void setContent(String mContent) {
    content.setText(mContent);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      // The continue button reports 2 and the end button reports 1; callers switch on these
      // values.
      case R.id.continue_ride_btn:
        endRideCallBack.endRideCall(2);
        break;

      case R.id.end_ride_btn:
        endRideCallBack.endRideCall(1);
        break;
    }
  }

  /**
   * Customize a callback so that button clicks can be customized on the acitivity that uses the
   * dialog.
   */
  public interface EndRideCallBack {
    void endRideCall(int num);
  }
}

/*
 * Modal dialog that asks for a rider name and passes it to the caller's AddRiderCallBack. The
 * constructor calls show(), so onCreate and initView run at once. That means nameEt and the click
 * listeners are ready before any click or clearEt call. On confirm, the name is checked for empty
 * and over-length input before the callback fires, then the field is cleared and the dialog
 * closes.
 */
package com.pelritix.ride.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelritix.ride.R;

public class AddRiderDialog extends Dialog implements View.OnClickListener {


  //自定义回调
  private AddRiderCallBack callBack;
  private EditText nameEt;
  private Context context;

  /**
   * The dialog always uses R.style.myDialog. Calling show() here makes the dialog visible as soon
   * as it is built, so callers need no further call.
   */
  public AddRiderDialog(Context context, AddRiderCallBack callBack, int theme) {
    super(context, R.style.myDialog);
    this.context = context;
    this.callBack = callBack;
    show();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_rider_dialog);
    setCanceledOnTouchOutside(false);
    // With cancelable off, back presses and outside taps do nothing; only the close, cancel and
    // confirm controls can dismiss the dialog.
    setCancelable(false);
    initView();
  }

  @SuppressWarnings("all") private void initView() {
    CommonUtils.setFont(getContext(), findViewById(R.id.add_another_text), "Montserrat-SemiBold");
    CommonUtils.setFont(getContext(), findViewById(R.id.enter_rider_name_description),
        "Montserrat-Medium");
    nameEt = (EditText) findViewById(R.id.enter_rider_name_edit);
    CommonUtils.setFont(getContext(), nameEt, "Montserrat-SemiBold");
    CommonUtils.setFont(getContext(), findViewById(R.id.enter_rider_name_confirm),
        "Montserrat-Bold");
    CommonUtils.setFont(getContext(), findViewById(R.id.enter_rider_name_cancel),
        "Montserrat-Bold");
    findViewById(R.id.close_layout).setOnClickListener(this);
    findViewById(R.id.enter_rider_name_confirm).setOnClickListener(this);
    findViewById(R.id.enter_rider_name_cancel).setOnClickListener(this);
    nameEt.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override public void afterTextChanged(Editable s) {
        // Typing past 12 characters is not blocked; it only shows an error on the field, and the
        // confirm handler enforces the real limit.
        if (s.length() > 12) {
          nameEt.setError(context.getString(R.string.maximum_characters));
        }
      }
    });
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.close_layout:
        dismiss();
        break;

      case R.id.enter_rider_name_cancel:
        dismiss();
        break;

      case R.id.enter_rider_name_confirm:
        String name = nameEt.getText().toString();
        // TextUtils.isEmpty treats an empty field as missing, so the callback never receives "". A
        // blank name such as "  " still passes this check.
        if (TextUtils.isEmpty(name)) {
          Toast.makeText(context, context.getString(R.string.not_null), Toast.LENGTH_SHORT).show();
          return;
        }
        // A 13-character name is rejected with a toast and the dialog stays open for editing.
        if (name.length() > 12) {
          Toast.makeText(context, context.getString(R.string.maximum_characters),
              Toast.LENGTH_SHORT).show();
          return;
        }
        // The callback runs before the field is cleared and the dialog dismissed, so it receives
        // the name the user entered.
        callBack.addCall(name);
        clearEt();
        dismiss();
        break;
    }
  }

  /**
   * nameEt is only non-null after onCreate has run, which the constructor's show() call ensures.
   */
  public void clearEt() {
    nameEt.setText("");
  }

  /**
   * Customize a callback so that button clicks can be customized on the acitivity that uses the
   * dialog.
   */
  public interface AddRiderCallBack {
    void addCall(String name);
  }
}

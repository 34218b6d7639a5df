/*
 * Shows one membership plan passed in through the Intent and, depending on the user's current
 * membership, lets the user buy it, upgrade to it or cancel its auto-renewal. initView reads the
 * plan and the current membership from the extras, fills in the texts, starts loading the user's
 * cards and calls initShowView, which picks a layout from three things: whether a membership
 * exists, whether its throughTime is empty and whether the shown plan is the user's own. A tap on
 * pay goes through onClick, which checks the period rule and the loaded card field before opening
 * one of four dialogs. Confirmed purchases and cancellations go to the server through Retrofit,
 * and on success a broadcast is sent and the screen closes. The card field is shared between the
 * asynchronous card request and onClick, and it is loaded again in onRestart.
 */
package com.pelritix.ride.membership.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.common.DateTimeStringFormater;
import com.pelritix.ride.membership.bean.MembershipBean;
import com.pelritix.ride.membership.bean.MembershipInfo;
import com.pelritix.ride.membership.service.MembershipService;
import com.pelritix.ride.personal.activity.AddCardActivity;
import com.pelritix.ride.personal.bean.CardBean;
import com.pelritix.ride.personal.service.PersonalService;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.RequestDialog;
import com.pelritix.ride.utils.RetrofitHttp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class MembershipDetailsActivity extends BaseActivity {
    private final static String TAG ="MembershipDetailsActivi";
    /**
     * Read from the membershipBean extra and used without a null check, so the extra must always
     * be supplied.
     */
    private MembershipBean membershipBean;//支付中心的方案数据 或者当前支付方案
    /**
     * Read from the membershipInfo extra; null means the user holds no membership, which both
     * initShowView and onClick test for.
     */
    private MembershipInfo membershipInfo;//当前会员信息
    private TextView title,cost,description,renew,renewDesc,alreadyHavePay,membershipActive;
    private Button cancelBtn,payBtn,payDeactivedBtn;
    /**
     * Filled only by a successful requestCardList response and null until then, so onClick treats
     * a pay tap before the first response as having no card.
     */
    private CardBean card;

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        // Both extras are cast from Serializable; a missing membershipBean leads to a
        // NullPointerException on the isUserPlan check, while a missing membershipInfo is the
        // valid no-membership case.
        membershipBean =(MembershipBean)getIntent().getSerializableExtra("membershipBean");
        membershipInfo =(MembershipInfo) getIntent().getSerializableExtra("membershipInfo");
        if (membershipBean.isUserPlan()){//如果跳转来的是当前会员
            baseTitleText.setText(R.string.mymembership);
        }else{//支付中心
            baseTitleText.setText(R.string.membership);
        }
        title = (TextView) findViewById(R.id.membership_details_title);
        cost = (TextView) findViewById(R.id.membership_details_cost);
        description = (TextView) findViewById(R.id.membership_details_description);
        renew = (TextView) findViewById(R.id.membership_details_renew);
        renewDesc = (TextView) findViewById(R.id.membership_details_renew_desc);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(this);
        payBtn = (Button) findViewById(R.id.pay_btn);
        payBtn.setOnClickListener(this);
        payDeactivedBtn = (Button) findViewById(R.id.pay_deactived_btn);
        alreadyHavePay = (TextView) findViewById(R.id.already_have_plan);
        membershipActive = (TextView) findViewById(R.id.membership_active);
        CommonUtils.setFont(this,title,"Montserrat-Bold");
        CommonUtils.setFont(this,cost,"Montserrat-Bold");
        CommonUtils.setFont(this,description,"Montserrat-Medium");
        CommonUtils.setFont(this,renew,"Montserrat-Bold");
        CommonUtils.setFont(this,renewDesc,"Montserrat-Medium");
        CommonUtils.setFont(this,cancelBtn,"Montserrat-Bold");
        CommonUtils.setFont(this,payBtn,"Montserrat-Bold");
        CommonUtils.setFont(this,payDeactivedBtn,"Montserrat-Bold");
        CommonUtils.setFont(this,alreadyHavePay,"Montserrat-Medium");
        CommonUtils.setFont(this,membershipActive,"Montserrat-Medium");

        title.setText(membershipBean.getTitle());
        cost.setText(membershipBean.getPlanPrice()+getString(R.string.blank)+getString(R.string.currency));
        description.setText(membershipBean.getDescription());

        // The card request is asynchronous and returns at once, so initShowView below runs before
        // any card data arrives; the layout it builds does not depend on the cards.
        requestCardList();

        initShowView();
    }

    private void initShowView() {
        if (membershipInfo==null){//没有会员
            noMembership();
        }else if (TextUtils.isEmpty(membershipInfo.getThroughTime())){//自动续费
            autoRenewalMembership();
        }else if (TextUtils.isEmpty(membershipInfo.getThroughTime())==false){//未续费
            noRenewalMembership();
        }else{
            this.finish();
        }
    }

    //未拥有有效方案
    private void noMembership() {
        // Only the pay button stays visible, labelled with the plan price followed by the
        // currency, so the pay branch of onClick is the only action offered here.
        renew.setVisibility(View.GONE);
        renewDesc.setVisibility(View.GONE);
        payBtn.setText(String.format(getString(R.string.membership_pay),membershipBean.getPlanPrice()+getString(R.string.currency)));
        payBtn.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.GONE);
        payDeactivedBtn.setVisibility(View.GONE);
        alreadyHavePay.setVisibility(View.GONE);
        membershipActive.setVisibility(View.GONE);
    }

    //已有自动续费方案
    private void autoRenewalMembership() {
        // isUserPlan means the screen shows the membership the user already holds, so renewal
        // details and the cancel button replace the pay button.
        if (membershipBean.isUserPlan()){//用户会员
            renew.setText(R.string.renews_auto);
            // getRenewDate must hold a numeric string; Long.parseLong throws NumberFormatException
            // on an empty or non-numeric value, and that would stop initView.
            renewDesc.setText(String.format(getString(R.string.renews_on),DateTimeStringFormater.getDateAndTimeFromUnixTimestampLong(Long.parseLong(membershipInfo.getRenewDate()))));
            renew.setVisibility(View.VISIBLE);
            renewDesc.setVisibility(View.VISIBLE);
            payBtn.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            payDeactivedBtn.setVisibility(View.GONE);
            alreadyHavePay.setVisibility(View.GONE);
            // The same renew date is shown a second time, formatted as a date only, as the end of
            // the active period.
            membershipActive.setText(String.format(getString(R.string.membership_active_till),DateTimeStringFormater.getDateFromUnixTimestampLong(Long.parseLong(membershipInfo.getRenewDate()))));
            membershipActive.setVisibility(View.VISIBLE);
        }else{
            // Plans are compared by period length in minutes, both parsed from strings: a current
            // plan of 43200 and a shown plan of 525600 gives 43200 < 525600 and the upgrade view,
            // while an equal or longer current period gives the already-have view with no pay
            // button.
            if (Integer.parseInt(membershipInfo.getPlan().getPeriodMinutes())<Integer.parseInt(membershipBean.getPeriodMinutes())){
                //当前会员时长短
                upgradeMembershipView();
            }else{
               alreadyHaveMembershipView();
            }
        }
    }

    /**
     * Offers the shown plan as an upgrade: the pay button carries the price, and a note built from
     * the replaces_update string and the current plan's title is shown.
     */
    private void upgradeMembershipView() {
        renew.setVisibility(View.GONE);
        renewDesc.setVisibility(View.GONE);
        payBtn.setVisibility(View.VISIBLE);
        payBtn.setText(String.format(getString(R.string.membership_pay),membershipBean.getPlanPrice()+getString(R.string.currency)));
        cancelBtn.setVisibility(View.GONE);
        payDeactivedBtn.setVisibility(View.GONE);
        alreadyHavePay.setVisibility(View.VISIBLE);
        alreadyHavePay.setText(String.format(getString(R.string.replaces_update),membershipInfo.getPlan().getTitle()));
        membershipActive.setVisibility(View.GONE);
    }

    /**
     * Used when the current plan is at least as long as the shown one: every action button is
     * hidden and only the already-have-subscription note remains visible.
     */
    private  void alreadyHaveMembershipView(){
        renew.setVisibility(View.GONE);
        renewDesc.setVisibility(View.GONE);
        payBtn.setVisibility(View.GONE);
        payDeactivedBtn.setVisibility(View.GONE);
        payDeactivedBtn.setText(String.format(getString(R.string.membership_pay),getString(R.string.currency)+membershipBean.getPlanPrice()));
        cancelBtn.setVisibility(View.GONE);
        alreadyHavePay.setVisibility(View.VISIBLE);
        alreadyHavePay.setText(R.string.already_have_subscription);
        membershipActive.setVisibility(View.GONE);
    }

    //未续费（单次）
    private void noRenewalMembership() {
        // For the user's own one-time membership, only the not-renewing note and its expiry from
        // throughTime are shown, with no pay or cancel button; throughTime must parse as a long
        // here.
        if (membershipBean.isUserPlan()) {//支付未过期
            renew.setText(R.string.membership_not_renewing);
            renewDesc.setText(String.format(getString(R.string.membership_expires_on), DateTimeStringFormater.getDateAndTimeFromUnixTimestampLong(Long.parseLong(membershipInfo.getThroughTime()))));
            renew.setVisibility(View.VISIBLE);
            renewDesc.setVisibility(View.VISIBLE);
            payBtn.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.GONE);
            payDeactivedBtn.setVisibility(View.GONE);
            alreadyHavePay.setVisibility(View.GONE);
            membershipActive.setVisibility(View.GONE);
        }else{
            // Same period comparison as in autoRenewalMembership, so upgrade versus already-have
            // is decided the same way for both kinds of current membership.
            if (Integer.parseInt(membershipInfo.getPlan().getPeriodMinutes())<Integer.parseInt(membershipBean.getPeriodMinutes())){
                //当前会员时长短
                upgradeMembershipView();
            }else{
                alreadyHaveMembershipView();
            }
        }
    }

    // Back from AddCardActivity (or any screen above), the cards are loaded again.
    @Override
    protected void onRestart() {
        super.onRestart();
        requestCardList();
    }

    @Override
    protected int setLayoutViewId() {
        return R.layout.membership_details_activity;
    }

    @Override
    public void onClick(View v) {
        // BaseActivity's own click handling runs before this switch.
        super.onClick(v);
        switch(v.getId()){
            case R.id.pay_btn:
                // Checks run in order: a current membership at least as long as a different shown
                // plan blocks the purchase; otherwise, with at least one payment entry loaded,
                // isRenewable picks the dialog; anything else, including card still null, shows
                // the add-card prompt.
                if (membershipInfo!=null&&membershipBean.isUserPlan()==false&&Integer.parseInt(membershipInfo.getPlan().getPeriodMinutes())>=Integer.parseInt(membershipBean.getPeriodMinutes())){
                    cannotPurchaseNotification();
                }else if(card!=null&&card.getPaymentList().size()>0&&Boolean.parseBoolean(membershipBean.getIsRenewable())==false){
                    nonRenewingPlanConfirmation();
                }else if(card!=null&&card.getPaymentList().size()>0&&Boolean.parseBoolean(membershipBean.getIsRenewable())){
                    renewingPlanConfirmation();
                }else{
                    noCreditCardLinkedNotification();
                }
                break;
            case R.id.cancel_btn:
                // Only autoRenewalMembership makes the cancel button visible, and only for the
                // user's own plan, where membershipInfo is set; cancelAutoMembership relies on
                // that for the membership id.
                cancelPlan();
                break;
            default:
                break;
        }
    }

    private void cancelPlan() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.cancel_renewal_title))
                .setMessage(getString(R.string.cancel_renewal_message))
                .setPositiveButton(getString(R.string.cancel_renewal_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The server call starts before the alert is dismissed; its progress
                        // dialog and result handling do not depend on this alert.
                        cancelAutoMembership();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    //没有放卡
    private void noCreditCardLinkedNotification(){
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.no_payment_method))
                .setMessage(getString(R.string.no_payment_method_message))
                .setPositiveButton(getString(R.string.add_card), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is bought here; after adding the card the user must tap pay
                        // again.
                        startActivity(new Intent(MembershipDetailsActivity.this, AddCardActivity.class));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    //没有有效期的
    private void nonRenewingPlanConfirmation() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm_purchase))
                .setMessage(String.format(getString(R.string.purchase_message), membershipBean.getTitle(), getString(R.string.currency) + membershipBean.getPlanPrice()))
                .setPositiveButton(getString(R.string.purchase), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty autoRenew makes presenterMembership leave the autoRenew
                        // parameter out of the request.
                        presenterMembership("");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    private void cannotPurchaseNotification() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.cannot_purchase))
                .setMessage(getString(R.string.cannot_purchase_description))
                .setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    private void renewingPlanConfirmation() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm_purchase))
                .setMessage(String.format(getString(R.string.purchase_message), membershipBean.getTitle(), getString(R.string.currency) + membershipBean.getPlanPrice()))
                .setPositiveButton(getString(R.string.purchase_one_time), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "0" buys the renewable plan once, while the negative button below sends
                        // "1" to buy it with auto-renewal.
                        presenterMembership("0");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.purchase_and_auto_renew), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenterMembership("1");
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Buys membershipBean through the requestType 20026 call; autoRenew is added only when
     * non-empty, so the three callers send no parameter, "0" or "1".
     */
    private void presenterMembership(String autoRenew){
        // The progress dialog opened here is closed as the first step of either callback.
        RequestDialog.show(this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("requestType", "20026");
        params.put("membershipPlanId",membershipBean.getId());
        if (TextUtils.isEmpty(autoRenew)==false){
            params.put("autoRenew",autoRenew);
        }
        // When no token is stored, the literal string "null" is sent as the token.
        params.put("token", sp.getString("token", "null"));
        RetrofitHttp.getRetrofit(0).create(MembershipService.class).presenterNotAutoMembership(params).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MembershipDetailsActivity.this);
                JSONObject obj = response.body();
                // A missing body, for example on an HTTP error status, is passed to onFailure with
                // an HttpException built from the response, so it ends in the same serviceError
                // path as a network failure.
                if (obj == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "会员购买请求: "+obj.toString());
                try {
                    int resultCode = obj.getInt("code");
                    // Success needs both code 200 and data equal to 1: code 200 with data 0 shows
                    // the operation-failure hint and keeps the screen open, and any other code
                    // goes to CommonUtils.onFailure.
                    if (resultCode==200){
                        if (obj.getInt("data")==1){//成功
                            Intent intent =new Intent("pay_membership");
                            sendBroadcast(intent);
                            finish();
                        }else {
                            CommonUtils.hintDialog(MembershipDetailsActivity.this, getString(R.string.operation_failure));
                        }
                    }else{
                        CommonUtils.onFailure(MembershipDetailsActivity.this,resultCode,TAG);
                    }
                } catch (JSONException e) {
                    // A missing or non-integer code or data field only prints the stack trace; the
                    // progress dialog is already closed and the user sees no message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MembershipDetailsActivity.this);
                CommonUtils.serviceError(MembershipDetailsActivity.this,t);
            }
        });
    }

    //取消自动续费
    private void cancelAutoMembership(){
        // Cancels auto-renewal of the membership with id membershipInfo.getId() through the
        // requestType 20027 call, with the same code and data rules as presenterMembership, and
        // broadcasts cancel_membership on success.
        RequestDialog.show(this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("requestType", "20027");
        params.put("userMembershipId",membershipInfo.getId());
        params.put("token", sp.getString("token", "null"));
        RetrofitHttp.getRetrofit(0).create(MembershipService.class).cancelAutoMembership(params).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MembershipDetailsActivity.this);
                JSONObject obj = response.body();
                if (obj == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "取消自动会员续订: "+obj.toString());
                try {
                    int resultCode = obj.getInt("code");
                    if (resultCode==200){
                        if (obj.getInt("data")==1){//成功
                            Intent intent =new Intent("cancel_membership");
                            sendBroadcast(intent);
                            finish();
                        }else {
                            CommonUtils.hintDialog(MembershipDetailsActivity.this, getString(R.string.operation_failure));
                        }
                    }else{
                        CommonUtils.onFailure(MembershipDetailsActivity.this,resultCode,TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MembershipDetailsActivity.this);
                CommonUtils.serviceError(MembershipDetailsActivity.this,t);
            }
        });
    }

    //卡列表
    private void requestCardList(){
        // This progress dialog is shown while initView or onRestart is still running and is closed
        // by either callback.
        RequestDialog.show(this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("requestType", "40009");
        params.put("token", sp.getString("token","null"));
        params.put("payType","6");
        RetrofitHttp.getRetrofit(0).create(PersonalService.class).getCardList(params).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                Log.i(TAG, "onResponse: "+response.body());
                RequestDialog.dismiss(MembershipDetailsActivity.this);
                JSONObject obj = response.body();
                if (obj == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                try {
                    int resultCode = obj.getInt("code");
                    if (resultCode==200){
                        // data is cast to JSONObject and mapped to CardBean with Gson; on a
                        // non-200 code card keeps its earlier value, so a failed reload from
                        // onRestart leaves the earlier list in place.
                        JSONObject dataObj = (JSONObject) obj.get("data");
                        card = gson.fromJson(dataObj.toString(),CardBean.class);
                    }else{
                        CommonUtils.onFailure(MembershipDetailsActivity.this,resultCode,TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // Network failures and null bodies leave card unchanged and show the service
                // error.
                RequestDialog.dismiss(MembershipDetailsActivity.this);
                CommonUtils.serviceError(MembershipDetailsActivity.this,t);
            }
        });
    }
}

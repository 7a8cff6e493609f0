/*
 * Shows one purchase-outcome dialog, picked once from the constructor arguments: success,
 * user-cancelled, pending, no network, acknowledgement pending, offer or failure. onCreateView
 * opens the database helper and hands off to one view builder. Each builder inflates its layout,
 * turns off cancelling, tints its progress bar and wires buttons that report back through
 * ISyncPurchase, the host context cast at construction, before dismissing. The cancel view shares
 * prevPosition and prevBtnRadio with ReasonsListAdapter, so the Continue button reads the row the
 * list last recorded. Reason 0 sets the show_offer_popup preference, and the offer view clears it.
 */
package com.evrorex.reporter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.evrorex.googleinapp.billing.TextViewClickMovement;
import com.newstand.db.DbHelper;
import com.newstand.model.UserDetails;
import com.newstand.tasks.PurchaseFailureSendReasonTask;
import com.newstand.tasks.SyncUserData;
import com.newstand.utils.SharedPreferenceUtility;
import com.newstand.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * The no-arg constructor leaves every flag false and iSyncPurchase null, so onCreateView falls
 * through to the failure view, which hides its retry button because billingResult is null.
 */
public class CustomAlertDialog extends DialogFragment {

    /**
     * Opened in onCreateView before any view is built. sendReason, sentMail and syncUserPurchase
     * read the stored user details through it.
     */
    private DbHelper dbHelper;
    private View view;

    /**
     * CheckBox of the row tapped last. It is null until the first tap, and the adapter only reads
     * it after prevPosition has been set.
     */
    private CheckBox prevBtnRadio;
    /**
     * Index of the reason the user last tapped in the cancel list. It stays RecyclerView.NO_POSITION
     * until the user taps a row, and the Continue button checks for that.
     */
    private int prevPosition = RecyclerView.NO_POSITION;
    /**
     * Set only by the offer constructor. The value 0 makes the offer view show its pay-via line,
     * and -1 leaves that line hidden.
     */
    private int selPosition = -1;
    /**
     * Checked before every other case in onCreateView, so a true value always shows the success
     * view, whatever else was passed.
     */
    private boolean isSuccess = false;
    private boolean isOffer = false;
    private boolean isNotInternetConnected = false;
    private boolean isPaymentAcknowledgementPending = false;
    /**
     * A USER_CANCELED code selects the cancel view. In the failure view, any non-null result shows
     * the retry button and the payment_failure text.
     */
    private BillingResult billingResult;
    private Purchase purchase;
    /**
     * The context is cast when the dialog is built, so a context that does not implement
     * ISyncPurchase throws ClassCastException at construction.
     */
    private ISyncPurchase iSyncPurchase;
    /**
     * sku and purchaseType come only from the cancel constructor and are only sent with the
     * feedback in sendReason.
     */
    private String sku;
    private String purchaseType;
    /**
     * Only element 0 is read, both for its pending state and for the order ID in the pending text
     * and the mail body.
     */
    private List<Purchase> purchaseList;
    private Button btnStartReading;
    private TextView txtCancel;
    private TextView txtMagName;
    private RecyclerView recyclerView;
    private EditText edtReason;
    private int responseCode ;
    private String identifier , currency ;
    /**
     * Both names default to "". A non-empty issueName marks a single-issue purchase, and otherwise
     * the purchase counts as a subscription named by magName.
     */
    private String magName = "";
    private String issueName = "";
    /**
     * Only the pending view sets this field, and onDestroyView cancels it.
     */
    private CountDownTimer countDownTimer;

    public CustomAlertDialog() {
    }

    /**
     * Plain success or failure, with no billing data. Through the failure view this gives the
     * try-again text without a retry button.
     */
    public CustomAlertDialog(boolean isSuccess, Context cxt) {
        this.isSuccess = isSuccess;
        this.iSyncPurchase = (ISyncPurchase) cxt;
    }

    /**
     * Used when a purchase update arrives. If the first purchase is PENDING, the countdown view is
     * shown, unless the result code is USER_CANCELED.
     */
    public CustomAlertDialog(BillingResult billingResult, List<Purchase> purchaseList, boolean isSuccess, Context cxt) {
        this.billingResult = billingResult;
        this.purchaseList = purchaseList;
        this.isSuccess = isSuccess;
        this.iSyncPurchase = (ISyncPurchase) cxt;
    }

    /**
     * The cancel path. The sku and type stored here travel with the chosen reason.
     */
    public CustomAlertDialog(BillingResult billingResult, String sku, String type, boolean isSuccess, Context cxt) {
        this.billingResult = billingResult;
        this.sku = sku;
        this.isSuccess = isSuccess;
        this.purchaseType = type;
        this.iSyncPurchase = (ISyncPurchase) cxt;
    }

    /**
     * With isSuccess false and the network flag true, this shows the check-network view, whose
     * Retry button passes this purchase on.
     */
    public CustomAlertDialog(Purchase purchase, boolean isSuccess, boolean isNotInternetConnected, Context cxt) {
        this.isSuccess = isSuccess;
        this.purchase = purchase;
        this.isNotInternetConnected = isNotInternetConnected;
        this.iSyncPurchase = (ISyncPurchase) cxt;
    }

    /**
     * The acknowledgement view needs both the flag and a non-null purchase. Without a purchase it
     * falls through to the later cases.
     */
    public CustomAlertDialog(boolean isSuccess, Context cxt, boolean isPaymentAcknowledgementPending, Purchase purchase) {
        this.isSuccess = isSuccess;
        this.purchase = purchase;
        this.isPaymentAcknowledgementPending = isPaymentAcknowledgementPending;
        this.iSyncPurchase = (ISyncPurchase) cxt;
    }

    /**
     * Offer case. The position decides whether the pay-via line shows.
     */
    public CustomAlertDialog(String magName, boolean isOffer, int selPosition, Context cxt) {
        this.isOffer = isOffer;
        this.magName = magName;
        this.selPosition = selPosition;
        this.iSyncPurchase = (ISyncPurchase) cxt;
    }

    /**
     * Success case with names. issueName, when non-empty, chooses the issue wording and the issue
     * callbacks over the subscription ones.
     */
    public CustomAlertDialog(String magName, String issueName, boolean isSuccess, Context cxt) {
        this.isSuccess = isSuccess;
        this.magName = magName;
        this.issueName = issueName;
        this.iSyncPurchase = (ISyncPurchase) cxt;
    }


    /**
     * Widens the window to full width. Together with setCancelable(false) in each builder, a tap
     * outside or the back key never closes the dialog; only its own buttons do.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * The checks run in a fixed order and the first match wins. For example, a PENDING first
     * purchase together with a USER_CANCELED result shows the cancel view, not the pending one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        dbHelper = new DbHelper(getActivity());
        // Must run before a view is built, because the builders' click handlers use dbHelper.
        dbHelper.open();

        if (isSuccess) {
            view = getSuccessView(inflater, container);
        } else {
            if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
                view = getCancelView(inflater, container);
            else if (purchaseList != null && purchaseList.size() > 0 && purchaseList.get(0).getPurchaseState() == Purchase.PurchaseState.PENDING) {
                view = getProcessingView(inflater, container);
            } else if (isNotInternetConnected) {
                view = getCheckNetworkView(inflater, container);
            } else if (isPaymentAcknowledgementPending && purchase != null) {
                view = getPaymentAcknowledgementPendingView(inflater, container);
            } else if (isOffer) {
                view = getOfferView(inflater, container);
            } else {
                view = getFailureView(inflater, container);
            }
        }
        return view;
    }

    /**
     * The pending view's countdown touches this view and the fragment's resources, so it stops
     * with the view.
     */
    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }


    /**
     * Lists five fixed reasons as single-choice rows. Continue checks that a row is chosen, and
     * that text was typed when the last row is chosen, before it sends the reason.
     */
    public View getCancelView(LayoutInflater inflater, ViewGroup container) {
        View mView = inflater.inflate(R.layout.purchase_cancel_lay, container);

        recyclerView = mView.findViewById(R.id.recyclerview_reasons);
        edtReason = mView.findViewById(R.id.edit_text_reason);

        ProgressBar pbrBtn = mView.findViewById(R.id.progress_bar);

        txtCancel = mView.findViewById(R.id.txt_close);
        // Below Lollipop the spinner is tinted through a DrawableCompat wrapper. From Lollipop on,
        // a SRC_IN colour filter gives the same blue.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(pbrBtn.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            pbrBtn.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            pbrBtn.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        Button btnContinue = mView.findViewById(R.id.btn_continue);

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        getDialog().setCancelable(false);
        // Order matters: index 0 is the only reason that turns the offer flag on, and the last
        // index is the one that opens the free-text box.
        final List<String> reasonsList = new ArrayList<>();

        reasonsList.add("Preferred payment mode unavailable");
        reasonsList.add("Technical issues");
        reasonsList.add("Too expensive");
        reasonsList.add("Switching to another app");
        reasonsList.add("Other");

        ReasonsListAdapter adapter = new ReasonsListAdapter(reasonsList);
        recyclerView.setAdapter(adapter);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With five reasons the last index is 4, so "Other" needs non-empty typed text,
                // and that text is sent instead of the label.
                if (prevPosition == reasonsList.size() - 1) {
                    if (edtReason.getText().toString().isEmpty()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.enter_feedback), Toast.LENGTH_SHORT).show();
                    } else {
                        // The button is hidden and the spinner shown before sending, so a second
                        // tap cannot send the reason twice.
                        btnContinue.setVisibility(View.INVISIBLE);
                        pbrBtn.setVisibility(View.VISIBLE);
                        sendReason(prevPosition, edtReason.getText().toString());
                    }
                } else if (prevPosition != RecyclerView.NO_POSITION) {
                    btnContinue.setVisibility(View.INVISIBLE);
                    pbrBtn.setVisibility(View.VISIBLE);
                    // This stores true only for index 0 and false for indexes 1 to 3. For example,
                    // choosing "Technical issues" (index 1) stores false. The "Other" branch
                    // leaves the flag as it was.
                    SharedPreferenceUtility.getInstance(getActivity()).setBoolean("show_offer_popup", prevPosition == 0);
                    sendReason(prevPosition, reasonsList.get(prevPosition));
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.select_reason), Toast.LENGTH_SHORT).show();
                }
            }
        });


        return mView;
    }

    /**
     * Builds the feedback task with the reason text, purchase type, sku, the device's ANDROID_ID
     * and the stored user details. The toast and the dismiss wait a fixed 1000 ms; they do not
     * wait for the task to finish, and are skipped if the dialog was closed in the meantime.
     */
    private void sendReason(int pos, String feedback) {
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        new PurchaseFailureSendReasonTask(feedback, purchaseType, sku, deviceId, dbHelper.getUserDetails());

        // The delayed runnable runs on the main thread. isAdded skips the toast and the dismiss
        // once the fragment has been detached.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.feedback_submitted), Toast.LENGTH_SHORT).show();
                    dismiss();
                }

            }
        }, 1000);
    }

    /**
     * Retry stays on this view until the network check passes. A failed check only resets the
     * button, so the user can try again.
     */
    public View getCheckNetworkView(LayoutInflater inflater, ViewGroup container) {
        View mView = inflater.inflate(R.layout.purchase_check_internet_layout, container);
        getDialog().setCancelable(false);
        Button btnRetry = mView.findViewById(R.id.btnRetry);
        ProgressBar pbrBtn = mView.findViewById(R.id.progress_bar);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(pbrBtn.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            pbrBtn.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            pbrBtn.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iSyncPurchase != null && getDialog() != null) {
                    pbrBtn.setVisibility(View.VISIBLE);
                    // The button is made unclickable while the check runs and clickable again
                    // afterwards in both branches.
                    btnRetry.setClickable(false);
                    boolean internetWorking = Utility.isActiveNetworkConnectedAndWorking(getContext());
                    if (internetWorking) {
                        pbrBtn.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                        // The purchase passed in at construction is handed back, so the host can
                        // resume handling it.
                        iSyncPurchase.onInternetConnected(purchase);
                        getDialog().dismiss();
                    } else {
                        pbrBtn.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                    }

                }
            }
        });
        return mView;
    }


    /**
     * Retry and Close behave the same: each checks the network, calls onInternetConnected or
     * onInternetNotConnected with the stored purchase, and dismisses in both cases.
     */
    public View getPaymentAcknowledgementPendingView(LayoutInflater inflater, ViewGroup container) {
        View mView = inflater.inflate(R.layout.purchase_payment_received_layout, container);
        getDialog().setCancelable(false);
        TextView txtCancel = mView.findViewById(R.id.close);
        Button btnRetry = mView.findViewById(R.id.btnRetry);
        ProgressBar pbrBtn = mView.findViewById(R.id.progress_bar);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(pbrBtn.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            pbrBtn.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            pbrBtn.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iSyncPurchase != null && getDialog() != null) {
                    pbrBtn.setVisibility(View.VISIBLE);
                    btnRetry.setClickable(false);
                    boolean internetWorking = Utility.isActiveNetworkConnectedAndWorking(getContext());
                    if (internetWorking) {
                        pbrBtn.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                        getDialog().dismiss();
                    } else {
                        pbrBtn.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                        iSyncPurchase.onInternetNotConnected(purchase);
                        getDialog().dismiss();
                    }
                }
            }
        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iSyncPurchase != null && getDialog() != null) {
                    pbrBtn.setVisibility(View.VISIBLE);
                    txtCancel.setClickable(false);
                    boolean internetWorking = Utility.isActiveNetworkConnectedAndWorking(getContext());
                    if (internetWorking) {
                        pbrBtn.setVisibility(View.GONE);
                        txtCancel.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                        getDialog().dismiss();
                    } else {
                        pbrBtn.setVisibility(View.GONE);
                        txtCancel.setClickable(true);
                        iSyncPurchase.onInternetNotConnected(purchase);
                        getDialog().dismiss();
                    }
                }
            }
        });
        return mView;
    }

    /**
     * Thanks the user for the issue or the subscription. Close reports that the sync was already
     * done, and Start Reading runs a fresh sync first.
     */
    public View getSuccessView(LayoutInflater inflater, ViewGroup container) {
        View mView = inflater.inflate(R.layout.purchase_success_layout, container);
        getDialog().setCancelable(false);

        txtCancel = mView.findViewById(R.id.close);
        btnStartReading = mView.findViewById(R.id.btnStartReading);
        TextView txtMagName = mView.findViewById(R.id.txtMagName);
        ProgressBar pbrBtn = mView.findViewById(R.id.progress_bar);
        // Picks the issue wording when issueName is non-empty, otherwise the subscription wording,
        // and puts the name in bold blue HTML.
        String message = (!issueName.equals(""))? "for purchasing the <b> <font color='#1253B5'>"+issueName+"</font> </b> issue" :"for purchasing the <b> <font color='#1253B5'>"+magName+"</font> </b> subscription";
        txtMagName.setText(Html.fromHtml(message));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(pbrBtn.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            pbrBtn.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            pbrBtn.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a host callback this tap does nothing, and the dialog stays open.
                if (iSyncPurchase != null) {
                    if (issueName != null && !issueName.isEmpty()) {
                        // true marks the sync as already done, unlike the false that
                        // syncUserPurchase reports after a real sync.
                        iSyncPurchase.onIssueSyncCompleted(true);
                    } else {
                        iSyncPurchase.onSubSyncCompleted(true);
                    }
                    dismiss();
                }
            }
        });

        btnStartReading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is hidden and the spinner shown; the dialog is dismissed later by a
                // SyncUserData callback.
                btnStartReading.setVisibility(View.GONE);
                pbrBtn.setVisibility(View.VISIBLE);
                // An empty issueName means a subscription purchase. For example, magName "X" with
                // issueName "" syncs subscriptions.
                boolean isSubscriptionPurchase = issueName != null && issueName.isEmpty();
                syncUserPurchase(isSubscriptionPurchase);
            }
        });
        return mView;
    }

    /**
     * The text and the retry button depend only on whether a billing result was passed in.
     */
    public View getFailureView(LayoutInflater inflater, ViewGroup container) {
        View mView = inflater.inflate(R.layout.purchase_failure_layout, container);
        getDialog().setCancelable(false);

        txtCancel = mView.findViewById(R.id.close);

        Button button = mView.findViewById(R.id.btnRetry);

        TextView txtFailureText = mView.findViewById(R.id.failureText);
        if (billingResult != null) {
            button.setVisibility(View.VISIBLE);
            txtFailureText.setText(R.string.payment_failure);
        } else {
            button.setVisibility(View.GONE);
            txtFailureText.setText(R.string.payment_tryagain);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are blocked first, so a double tap cannot call retryPayment twice. If
                // there is no host or no dialog, the button stays blocked.
                v.setClickable(false);
                if (iSyncPurchase != null && getDialog() != null) {
                    iSyncPurchase.retryPayment();
                    getDialog().dismiss();
                }

            }
        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        return mView;
    }

    /**
     * Shows a 30 s countdown for a pending purchase. When it ends, the timer is swapped for the
     * pending details, the order ID and the mail link. The timer is cancelled in onDestroyView.
     */
    public View getProcessingView(LayoutInflater inflater, ViewGroup container) {
        View mView = inflater.inflate(R.layout.purchase_pending_layout, container);
        getDialog().setCancelable(false);
        final TextView countdownText = mView.findViewById(R.id.countdownText);
        TextView txtDesc = mView.findViewById(R.id.txtDesc);
        TextView txtPaymentState = mView.findViewById(R.id.txtPaymentState);
        TextView txtPendingDesc = mView.findViewById(R.id.txtPendingDesc);
        TextView txtPendingMail = mView.findViewById(R.id.txtPendingMail);
        TextView txtClose = mView.findViewById(R.id.close);
        ProgressBar progressBar = mView.findViewById(R.id.progressBar);
        final FrameLayout timerLayout = mView.findViewById(R.id.timerLayout);
        final ImageView imgPending = mView.findViewById(R.id.imgPending);

        // 30000 ms in 1000 ms ticks. For example, 25400 ms left gives sec 25, shown as "0:25", and
        // the progress bar is set to 25, so it shrinks as time runs out.
        countDownTimer = new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished / 1000;
                String ms = String.format("0:%02d", sec % 60);
                countdownText.setText(ms);
                progressBar.setProgress((int) sec);
            }

            // Runs once the 30 s are up. It hides the timer and description, then shows the
            // pending image, the details, the mail link and Close.
            public void onFinish() {
                timerLayout.setVisibility(View.GONE);
                txtDesc.setVisibility(View.GONE);
                imgPending.setVisibility(View.VISIBLE);
                txtPendingDesc.setVisibility(View.VISIBLE);
                txtPendingMail.setVisibility(View.VISIBLE);
                txtClose.setVisibility(View.VISIBLE);
                txtPendingMail.setMovementMethod(new TextViewClickMovement(new TextViewClickMovement.OnTextViewClickMovementListener() {
                    @Override
                    public void onLinkClicked(final String pressedText, TextViewClickMovement.LinkType linkType) {

                        // Empty link text is ignored, and any other pressed text is used as the
                        // recipient address.
                        if (!pressedText.isEmpty()) {
                            sentMail(pressedText);
                        }
                    }

                    @Override
                    public void onLongClick(String pressedText) {

                    }
                }, getContext()));

                // Builds the pending message from the first purchase's order ID and the
                // payment_pending_dec string.
                txtPendingDesc.setText(Html.fromHtml("Your payment for Order ID-<b>" + purchaseList.get(0).getOrderId() + "</b> is pending." + getString(R.string.payment_pending_dec)));
                txtPaymentState.setText(getString(R.string.payment_pending));

            }
        }.start();

        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return mView;
    }

    /**
     * Opens a mail chooser addressed to the tapped address, with a body of order, user, store,
     * app, device and OS details under a placeholder line. Any exception is printed and the dialog
     * stays open.
     */
    public void sentMail(String mailId) {
        try {


            StringBuffer mailBody = new StringBuffer();
            UserDetails userDetails = dbHelper.getUserDetails();

            mailBody.append("OrderId:" + purchaseList.get(0).getOrderId() + "\n");
            // A non-empty user ID gives the email and ID. Otherwise the body says Guest.
            if (userDetails.getUserID() != null && !userDetails.getUserID().equals("")) {
                mailBody.append("Email: " + userDetails.getUsrEmail() + " - " + userDetails.getUserID() + "\n");
            } else {
                mailBody.append("Email: Guest" + "\n");
            }

            mailBody.append("Store:" + userDetails.getStoreID() + "\n");

            try {
                mailBody.append("Version: " + "8.0.5(807)" + "\n");
            } catch (Exception e) {
                e.printStackTrace();
            }

            mailBody.append("Build: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
            mailBody.append("OS version: " + Build.VERSION.RELEASE + "\n");
            mailBody.append("Device id: " + Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID) + "\n");
            // ACTION_SENDTO with a bare mailto: data URI limits the chooser to apps that handle
            // mail. The address travels in EXTRA_EMAIL.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailId});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " Android application");
            intent.putExtra(Intent.EXTRA_TEXT, "<Enter your message here>" + "\n\n\n" + mailBody.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, "Send Email..."));
            // Reached only if the chooser started without throwing.
            dismiss();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a one-year subscription offer with fixed old and new amounts, the latest issue cover
     * loaded from preferences, and a pay-via line when selPosition is 0.
     */
    public View getOfferView(LayoutInflater inflater, ViewGroup container) {
        View mView = inflater.inflate(R.layout.purchase_offer, container);

        getDialog().setCancelable(false);

        txtCancel = mView.findViewById(R.id.txtClose);
        ImageView imgMagzLogo = mView.findViewById(R.id.imgMagzLogo);
        TextView txtPayVia = mView.findViewById(R.id.txtPayVia);
        TextView txtOffer = mView.findViewById(R.id.txtOffer);
        TextView txtOldPrice = mView.findViewById(R.id.txtOldPrice);
        TextView txtNewPrice = mView.findViewById(R.id.txtNewPrice);

        if (selPosition == 0) {
            txtPayVia.setVisibility(View.VISIBLE);
        }
        txtOffer.setText(String.format("Get a 1-year %s Subscription",getString(R.string.app_name)));
        txtOldPrice.setText(String.format("₹%s", "3900"));
        txtNewPrice.setText(String.format("₹%s", "3000"));

        // Clears the flag that cancel reason 0 sets, so the offer is not shown again until that
        // reason is chosen again.
        SharedPreferenceUtility.getInstance(getActivity()).setBoolean("show_offer_popup", false);

        // The cover URL defaults to "" when no thumbnail is stored, and Glide then keeps the
        // placeholder.
        String url = SharedPreferenceUtility.getInstance(getActivity()).getString("latest_issue_thumb", "");

        RequestOptions reqOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.thumb_image)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

        // Caches all versions on disk and loads at original size. The listener returns false in
        // both callbacks, so Glide still updates the ImageView as usual.
        Glide.with(this)
                .load(url)
                .apply(reqOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Log error message
                        Log.e("TAG", "Error loading image", e);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                        // Successfully loaded the image
                        return false;
                    }
                })
                .into(imgMagzLogo);

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return mView;
    }

    /**
     * The flag picks the sync call. Each success callback reports isAlreadyDone false and
     * dismisses, and is skipped once the dialog is gone. "20061" is passed to SyncUserData as it
     * stands.
     */
    private void syncUserPurchase(boolean isSubscriptionCase) {
        SyncUserData syncUserData = new SyncUserData(getContext(), new SyncUserData.ISyncUserPurchase() {
            @Override
            public void onSubscriptionSyncSuccess() {
                if(iSyncPurchase != null && getDialog() != null){
                    iSyncPurchase.onSubSyncCompleted(false);
                    getDialog().dismiss();
                }
            }

            @Override
            public void onSingleIssueSyncSuccess() {
                if(iSyncPurchase != null && getDialog() != null){
                    iSyncPurchase.onIssueSyncCompleted(false);
                    getDialog().dismiss();
                }
            }
        }, null, dbHelper, "20061",isSubscriptionCase);
        if(isSubscriptionCase){
            syncUserData.starSyncingSubscriptions();
        }else{
            syncUserData.starSyncingSingleIssue();
        }

    }

    /**
     * Commits with state loss allowed, so showing after the host has saved its state does not
     * throw. An IllegalStateException from the transaction is printed, and the dialog is not
     * shown.
     */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }


    }

    /**
     * Callbacks the host context implements. Each view calls them just before it dismisses.
     */
    public interface ISyncPurchase {
        /**
         * isAlreadyDone is true from the success view's Close and false after a sync that just
         * finished.
         */
        void onSubSyncCompleted(boolean isAlreadyDone);

        void onIssueSyncCompleted(boolean isAlreadyDone);

        /**
         * Called with the stored purchase once a network check passes, from the check-network and
         * acknowledgement views.
         */
        void onInternetConnected(Purchase purchase);

        /**
         * Called only by the acknowledgement view when its network check fails.
         */
        void onInternetNotConnected(Purchase purchase);

        /**
         * Called from the failure view's retry button, after that button has been made
         * unclickable.
         */
        void retryPayment();


        void showOfferPopup(int selPosition);
    }


    /**
     * Renders each reason as a CheckBox and keeps single choice by hand through the fragment's
     * prevPosition and prevBtnRadio.
     */
    public class ReasonsListAdapter extends RecyclerView.Adapter<ReasonsListAdapter.MyViewHolder> {

        private List<String> reasonsList;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private CheckBox txtReason;

            public MyViewHolder(View itemView) {
                super(itemView);
                txtReason = itemView.findViewById(R.id.checked_text_single_choice);
            }
        }


        public ReasonsListAdapter(List<String> rList) {
            this.reasonsList = rList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.purchase_cancel_item, parent, false);
            return new MyViewHolder(itemView);
        }

        /**
         * Tapping a new row unchecks the previous box, and tapping the same row forces it back on,
         * so a choice cannot be cleared. For example, tapping row 1 and then row 3 unchecks row 1,
         * and tapping row 3 again leaves it checked.
         */
        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
            holder.txtReason.setText(reasonsList.get(position));
            holder.txtReason.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (prevPosition != RecyclerView.NO_POSITION && prevPosition != position) {
                        prevBtnRadio.setChecked(false);
                    } else if (prevPosition == position) {
                        prevBtnRadio.setChecked(true);
                    }

                    // The last row shows the free-text box, and other rows hide it. Both clear any
                    // earlier text, so switching rows never keeps old input.
                    if (position == reasonsList.size() - 1) {
                        edtReason.setVisibility(View.VISIBLE);
                        edtReason.setText("");
                    } else if (position != reasonsList.size() - 1) {
                        edtReason.setVisibility(View.GONE);
                        edtReason.setText("");
                    }

                    // Recorded after the checks above, which compare against the previous tap.
                    prevPosition = position;
                    prevBtnRadio = holder.txtReason;
                }
            });
        }

        @Override
        public int getItemCount() {
            return reasonsList.size();
        }
    }


}

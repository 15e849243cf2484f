/*
 * Shows the order summary for a print order and runs its payment. On resume it fills in the
 * shipping and payment details from the activity's shared Payment. A connectivity broadcast or a
 * bus event reloads the coupon and then the shipping options; the first option is selected and
 * priced. The pay button gets a click pipeline that depends on the payment type: card posts the
 * order, uploads the images, fetches a client secret and confirms with Stripe, while Google Pay
 * does the same posting and uploading, then opens the Google Pay sheet and sends its token to the
 * server to complete the order. Both flows share orderNumberId, the selected shippingPrice and one
 * progress dialog. Results come back through onActivityResult, which handles Google Pay itself and
 * passes every result on to Stripe.
 */
package com.quarero.polaroidfx.ui.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.quarero.polaroidfx.PrintPriceManager;
import com.quarero.polaroidfx.R;
import com.quarero.polaroidfx.RxBus;
import com.quarero.polaroidfx.api.ApiFactory;
import com.quarero.polaroidfx.api.CouponApplyingResult;
import com.quarero.polaroidfx.api.ImageUploadResponse;
import com.quarero.polaroidfx.api.LogEvent;
import com.quarero.polaroidfx.api.PaymentInfoRequest;
import com.quarero.polaroidfx.api.PaymentResponseError;
import com.quarero.polaroidfx.helpers.MiscUtils;
import com.quarero.polaroidfx.model.Coupon;
import com.quarero.polaroidfx.model.DataSource;
import com.quarero.polaroidfx.model.ImageItem;
import com.quarero.polaroidfx.model.Payment;
import com.quarero.polaroidfx.model.PaymentInfo;
import com.quarero.polaroidfx.model.ShippingInfo;
import com.quarero.polaroidfx.model.ShippingPrice;
import com.quarero.polaroidfx.ui.MainActivity;
import com.quarero.polaroidfx.ui.dialog.CompletingOrderDialog;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.gson.Gson;
import com.jakewharton.rxbinding3.view.RxView;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.GooglePayConfig;
import com.stripe.android.PaymentAuthConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.model.Token;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.adapter.rxjava2.HttpException;

/**
 * The hosting activity must be a PaymentActivity: its payment and paymentsClient fields are read
 * through casts when the fragment is created, on resume and when Google Pay is launched.
 */
public class ConfirmFragment extends Fragment {

    /**
     * Used both to launch the Google Pay sheet and to pick out its result in onActivityResult.
     */
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 101;
    /**
     * Publishable key passed to PaymentConfiguration.init and to the Stripe client; the Google Pay
     * tokenization spec is also built from that configuration.
     */
    private static final String STRIPE_KEY = "YOUR_STRIPE_PUBLISHABLE_KEY";
    /**
     * Project token used for every Mixpanel track call in this fragment.
     */
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    /**
     * Shared with PaymentActivity and changed in place here: its coupon is cleared and set on each
     * price reload, and its shipping prices are replaced.
     */
    private Payment payment;

    private TextView nameView;
    private TextView phoneView;
    private TextView addressDeliveryView;
    private TextView cardNumberView;
    private ImageView paymentMethodView;
    private TextView printNumber;
    private TextView printPriceView;
    private TextView deliveryPrice;
    private TextView discountView;
    private Button payButton;

    private CompositeDisposable compositeDisposable;
    private Stripe stripe;
    /**
     * Set to -1 on every accepted pay click, then to the order number returned by postPaymentInfo.
     * It is used to complete Google Pay orders, in error logs, and on leaving the screen, where
     * only values above zero are logged.
     */
    private int orderNumberId;
    /**
     * Set when a Google Pay click finishes uploading while the fragment is not resumed; onResume
     * then opens the sheet and clears the flag.
     */
    private boolean showGpay;
    /**
     * The shipping option currently selected. It is written only by setupShippingPrices, both on
     * load and on each row click, and both payment requests read its price, method id, country and
     * currency.
     */
    private ShippingPrice shippingPrice;

    /**
     * Set in onResume to whether the device is connected when the receiver is registered; the
     * receiver then ignores its first delivery, which the sticky connectivity broadcast sends
     * right away.
     */
    private boolean skipFirstReceiverCalling;
    private CompletingOrderDialog progressDialog;
    /**
     * Kept apart from the composite so a new load can remove (and so dispose) the previous one
     * before starting.
     */
    private Disposable printPricesDisposable;
    /**
     * The click pipeline attached by payCardSubscribe or payGPaySubscribe; it is replaced on every
     * resume so only one is ever listening.
     */
    private Disposable payDisposable;

    /**
     * Reloads coupon and prices when connectivity returns, except on the first delivery after
     * registration if the device was already online then.
     */
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MiscUtils.isConnected(context) && !skipFirstReceiverCalling) {
                loadPrintPrices();
            }
            // Reset after every delivery, so only the first one can be skipped; with the device
            // offline at registration, the flag is false and a later reconnect reloads.
            skipFirstReceiverCalling = false;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Creates the disposable container, reads the shared Payment, and configures Stripe before
        // any click pipeline can use it.
        super.onActivityCreated(savedInstanceState);
        compositeDisposable = new CompositeDisposable();
        payment = ((PaymentActivity)getActivity()).payment;
        progressDialog = new CompletingOrderDialog();
        // PaymentConfiguration must be set before GooglePayConfig is built in
        // createPaymentDataRequest.
        PaymentConfiguration.init(getContext(), STRIPE_KEY);
        setup3dSecureAuthentication();
        stripe = new Stripe(getContext(), STRIPE_KEY);
        // The subscription is keyed by this fragment and removed in onDestroyView.
        RxBus.getInstance().subscribe(this, ConfirmPageEvent.class, confirmPageEvent -> {
            loadPrintPrices();
        });
    }

    /**
     * Posts a high-priority notification telling the user the images are uploaded; tapping it
     * opens HelpActivity. It is called only when uploading completes while the fragment is not
     * resumed.
     */
    private void createNotification() {
        Intent notificationIntent = new Intent(getActivity(), HelpActivity.class);
        PendingIntent intent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());

        // On Android O and later, a notification is not shown unless its channel exists, so the
        // channel is created first; creating it again is harmless.
        if (MiscUtils.isOreo()) {
            NotificationChannel channel = new NotificationChannel("mychannel", getString(R.string.images_uploaded), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(getContext(), "mychannel")
                .setSmallIcon(R.drawable.ic_notification_complete_order)
                .setColor(Color.parseColor("#357AF0"))
                .setContentIntent(intent)
                .setContentTitle(getString(R.string.images_uploaded))
                .setContentText(getString(R.string.continue_payment_process))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true);
        // The fixed id means a later upload replaces the earlier notification instead of adding
        // another.
        notificationManager.notify(103, notification.build());

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameView = view.findViewById(R.id.name);
        phoneView = view.findViewById(R.id.phone);
        addressDeliveryView = view.findViewById(R.id.address_delivery);
        cardNumberView = view.findViewById(R.id.card_number);
        paymentMethodView = view.findViewById(R.id.payment_method);
        printNumber = view.findViewById(R.id.print_number);
        printPriceView = view.findViewById(R.id.print_price);
        deliveryPrice = view.findViewById(R.id.delivery_price);
        discountView = view.findViewById(R.id.discount_value);

        // The button starts disabled with a zero amount and is enabled only when a price load
        // completes.
        payButton = view.findViewById(R.id.pay_button);
        payButton.setText(getString(R.string.pay, "0$"));
        payButton.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirm, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOAD_PAYMENT_DATA_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // A missing PaymentData here means no token can be sent, so the dialog is
                    // closed instead of leaving the order half done.
                    PaymentData paymentData = PaymentData.getFromIntent(data);
                    if (paymentData != null) {
                        handlePaymentSuccess(paymentData);
                    }
                    else {
                        Toast.makeText(getActivity(), "Payment data is empty", Toast.LENGTH_LONG).show();
                        if (progressDialog.isVisible()) {
                            progressDialog.dismissAllowingStateLoss();
                        }
                    }
                    break;
                case Activity.RESULT_CANCELED:
                case AutoResolveHelper.RESULT_ERROR:
                    // Cancel and error share this branch; the status may be null on a plain
                    // cancel, in which case no toast is shown.
                    Status status = AutoResolveHelper.getStatusFromIntent(data);
                    if (status != null) {
                        Toast.makeText(getActivity(), "Status message " + status.getStatusMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                    if (progressDialog.isVisible()) {
                        progressDialog.dismissAllowingStateLoss();
                    }
                    break;
            }
        }
        onPaymentResult(requestCode, data);
    }

    /**
     * Reads the Google Pay result JSON: the info object gives the last card digits to display, and
     * tokenizationData.token holds a Stripe token serialized as JSON. Token.fromString parses it
     * and its id is sent to completeOrder. If no id comes out, the dialog is closed and nothing is
     * charged.
     */
    private void handlePaymentSuccess(PaymentData paymentData) {
        try {
            JSONObject obj = new JSONObject(paymentData.toJson());
            JSONObject paymentMethodData = obj.getJSONObject("paymentMethodData");
            JSONObject infoJson = paymentMethodData.getJSONObject("info");
            String tokenId = "";
            if (infoJson != null) {
                // cardDetails holds the last four digits; for example "4242" is shown as
                // "****4242".
                String filteredCardNumber = infoJson.getString("cardDetails");
                if (!TextUtils.isEmpty(filteredCardNumber)) {
                    cardNumberView.setText(String.format("****%s", filteredCardNumber));
                }
            }

            JSONObject tokenizationJson = paymentMethodData.getJSONObject("tokenizationData");
            if (tokenizationJson != null) {
                String token = tokenizationJson.getString("token");
                if (!TextUtils.isEmpty(token)) {
                    // The token string is a whole Stripe token object; only its id is passed to
                    // the server.
                    Token stripeToken = Token.fromString(token);
                    tokenId = stripeToken != null ? stripeToken.getId() : "";
                }
            }

            if (!TextUtils.isEmpty(tokenId)) {
                makeGPayPayPalPayment(tokenId);
            }
            else {
                Toast.makeText(getActivity(), "Payment token hasn't been created", Toast.LENGTH_LONG).show();
                if (progressDialog.isVisible()) {
                    progressDialog.dismissAllowingStateLoss();
                }
            }

        } catch (JSONException e) {
            // getJSONObject and getString throw when a key is absent, so a result without these
            // fields ends up here and is only logged.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(getContext(), MIXPANEL_TOKEN);
        mixpanel.track("PS SummaryScreen",new JSONObject());
        populateData();
        // Must be computed before registering, because the sticky broadcast arrives as soon as the
        // receiver is registered.
        skipFirstReceiverCalling = MiscUtils.isConnected(getContext());
        getActivity().registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The deferred launch from payGPaySubscribe; the flag is cleared even if building the
        // request throws, so the sheet is never opened twice for one click.
        if (showGpay) {
            if (isResumed()) {
                try {
                    PaymentDataRequest request = createPaymentDataRequest();
                    AutoResolveHelper.resolveTask(((PaymentActivity)getActivity()).paymentsClient.loadPaymentData(request), getActivity(), LOAD_PAYMENT_DATA_REQUEST_CODE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            showGpay = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume so the receiver only runs while the fragment is
        // resumed.
        getActivity().unregisterReceiver(networkChangeReceiver);
    }

    /**
     * Sets the global 3D Secure 2 options Stripe uses during confirmPayment: a timeout of 5 and
     * the default UI customization.
     */
    private void setup3dSecureAuthentication() {
        PaymentAuthConfig.Stripe3ds2UiCustomization stripe3ds2UiCustomization = new PaymentAuthConfig.Stripe3ds2UiCustomization.Builder().build();
        PaymentAuthConfig.init(new PaymentAuthConfig.Builder()
                .set3ds2Config(new PaymentAuthConfig.Stripe3ds2Config.Builder()
                        .setTimeout(5)
                        .setUiCustomization(stripe3ds2UiCustomization)
                        .build())
                .build());
    }

    /**
     * Refreshes the name, phone, address and masked card from the shared Payment, picks the
     * payment icon, and attaches the click pipeline for the selected payment type.
     */
    private void populateData() {
        PaymentInfo paymentInfo = payment.getPaymentInfo();
        ShippingInfo shippingInfo = payment.getShippingInfo();

        nameView.setText(String.format("%s %s", shippingInfo.getFirstName(), shippingInfo.getLastName()));
        phoneView.setText(shippingInfo.getPhone());
        addressDeliveryView.setText(String.format("%s %s %s %s %s", shippingInfo.getDeliveryAddress(), shippingInfo.getDetailsAddress(), shippingInfo.getCity(), shippingInfo.getZip(), shippingInfo.getCountry()));
        // Only numbers longer than four digits are masked; for example "4242424242424242" shows as
        // "****4242". Shorter or null numbers leave the view unchanged.
        if (paymentInfo.getCardNumber() != null && paymentInfo.getCardNumber().length() > 4) {
            cardNumberView.setText(String.format("****%s", paymentInfo.getCardNumber().substring(paymentInfo.getCardNumber().length() -4)));
        }

        // The card and Google Pay paths each attach their own click handling to the pay button;
        // the PayPal path attaches none. The one attached on an earlier resume is disposed first.
        if (payDisposable != null) {
            compositeDisposable.remove(payDisposable);
        }
        switch (paymentInfo.getPaymentType()) {
            case CARD:
                paymentMethodView.setImageResource(R.drawable.card_ic);
                payCardSubscribe();
                toggleVisibilityOfCardFields(true);
                break;
            case PAYPAL:
                toggleVisibilityOfCardFields(false);
                paymentMethodView.setImageResource(R.drawable.paypal);
                break;
            case G_PAY:
                toggleVisibilityOfCardFields(false);
                paymentMethodView.setImageResource(R.drawable.google_play_payment);
                payGPaySubscribe();
                break;
        }
        // The print count comes from the global selection, the same count used for pricing and
        // uploads.
        printNumber.setText(getString(R.string.number_prints, DataSource.getInstance().getSelectedItemCount()));
    }

    /**
     * Cancels any load in progress, then fetches the coupon and the shipping prices in that order.
     * It does nothing until the user country is known. The pay button is enabled only when both
     * steps complete.
     */
    private void loadPrintPrices() {
        if (printPricesDisposable != null) {
            compositeDisposable.remove(printPricesDisposable);
        }
        if (payment.getShippingInfo().getUserCountry() == null) {
            return;
        }
        // Cleared first so a coupon from an earlier load does not carry over when the code is now
        // empty or the lookup fails.
        payment.setCoupon(null);
        // concatDelayError holds back a coupon error until the price step has also run, so
        // shipping options still appear with an invalid code; the final error still skips
        // doOnComplete, so the button stays disabled.
        printPricesDisposable = Observable.concatDelayError(Arrays.asList(
                createCouponObservable(),
                createPrintPriceObservable()
        ))
        .observeOn(AndroidSchedulers.mainThread())
        .doOnComplete(() -> payButton.setEnabled(true))
        .subscribe(payment1 -> {}, throwable -> {
                throwable.printStackTrace();
                if (throwable instanceof IOException) {

                } else if (throwable instanceof HttpException) {
                }
                // Errors are only logged, except that the user is told to connect when the device
                // is offline.
                if (!MiscUtils.isConnected(getContext())) {
                    Toast.makeText(getContext(), R.string.please_connect_internet, Toast.LENGTH_LONG).show();
                }
            });
        compositeDisposable.add(printPricesDisposable);
    }

    /**
     * With no coupon code, emits the payment unchanged. Otherwise it fetches the coupon, stores
     * its result on the payment, and tells the user whether the code was accepted. A null result
     * counts as invalid.
     */
    private Observable<Payment> createCouponObservable() {
        String couponCode = payment.getPaymentInfo().getCouponCode();
        return TextUtils.isEmpty(payment.getPaymentInfo().getCouponCode()) ? Observable.just(payment) :
            ApiFactory.getPaymentApi().getCouponData(couponCode)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(coupon -> {
                        if (coupon != null) {
                            payment.setCoupon(coupon.result);
                        }
                        return payment;
                    })
                    .doOnError(throwable -> {
                        // Only an HTTP 500 is treated as an invalid code here; other errors go on
                        // to the handler in loadPrintPrices.
                        if (throwable instanceof retrofit2.HttpException && ((retrofit2.HttpException) throwable).code() == 500) {
                            showErrorDialog(R.string.coupon_code_invalid_title, R.string.coupon_code_invalid_text);
                        }
                    })
                    .doOnNext(payment -> {
                        if (!TextUtils.isEmpty(couponCode)) {
                            if (payment.getCoupon() == null) {
                                showErrorDialog(R.string.coupon_code_invalid_title, R.string.coupon_code_invalid_text);
                            } else {
                                // An accepted coupon is also tracked in Mixpanel.
                                showErrorDialog(R.string.coupon_code_valid_title, R.string.coupon_code_valid_text);

                                MixpanelAPI mixpanel = MixpanelAPI.getInstance(getContext(), MIXPANEL_TOKEN);
                                mixpanel.track("PS Coupon Success", new JSONObject());
                            }
                        }
                    });
    }

    private Observable<Payment> createPrintPriceObservable() {
        // Finds the print price for the user's country by name, skips it if none is found, then
        // fetches the shipping methods for its country code. It stores them on the shared payment
        // and renders them on the main thread.
        return PrintPriceManager.getInstance().findPrintPriceByCountryName(getContext(), payment.getShippingInfo().getUserCountry())
            .filter(printPrice -> printPrice != null)
            .flatMap(printPrice -> ApiFactory.getPaymentApi().getShippingMethodsByCountryCode(printPrice.getCountryCode()))
            .map(shippingPrices -> {
                // Overwrites the payment's shipping list so later reads see only this load's
                // options.
                payment.setShippingPrices(shippingPrices);
                return payment;
            })
            .observeOn(AndroidSchedulers.mainThread()).doOnNext(this::setupShippingPrices);
    }

    /**
     * Rebuilds the shipping option rows from the payment's list. The first row is selected and
     * priced right away; tapping any row makes it the only active one and reprices the order with
     * the coupon from this load.
     */
    private void setupShippingPrices(Payment payment) {
        ViewGroup shipmentLayout = getView().findViewById(R.id.shipment_layout);
        // Rows from an earlier load are removed so reloads do not pile up.
        shipmentLayout.removeAllViews();
        List<ShippingPrice> shippingPrices = payment.getShippingPrices();
        for (int i = 0; i < shippingPrices.size(); i++) {
            ShippingPrice shippingPrice = shippingPrices.get(i);
            View shipmentView = LayoutInflater.from(getContext()).inflate(R.layout.shipment_item, shipmentLayout, false);
            // The first option is the default, so shippingPrice is set before the user taps
            // anything; with an empty list it stays at its previous value.
            if (i == 0) {
                this.shippingPrice = shippingPrice;
                updateOrder(shippingPrice, payment.getCoupon());
                shipmentView.setActivated(true);
            }
            ((TextView)shipmentView.findViewById(R.id.shipment_name)).setText(shippingPrice.shippingMethod.name);
            ((TextView)shipmentView.findViewById(R.id.delivery_price)).setText(shippingPrice.getDeliveryFormat());
            ImageView imageView = shipmentView.findViewById(R.id.shipment_icon);
            // Glide.with(this) ties the icon request to this fragment's lifecycle.
            Glide.with(this).load(shippingPrice.shippingMethod.icon).into(imageView);
            TextView deliveryTime = shipmentView.findViewById(R.id.delivery_time);
            try {
                // DF parses the date as local midnight. Taking away 86,400,000 ms (one day) and
                // asking isToday is true only when the estimate is the day after today, which is
                // then shown as "tomorrow"; any other date is shown without its year.
                Date date = DF.parse(shippingPrice.estimateDeliveryDate);
                if (DateUtils.isToday(date.getTime() - 24 * 3600 * 1000)) {
                    deliveryTime.setText(getString(R.string.estimated_delivery, getString(R.string.tomorrow)));
                } else {
                    deliveryTime.setText(getString(R.string.estimated_delivery, DateUtils.formatDateTime(getContext(), date.getTime(), DateUtils.FORMAT_NO_YEAR)));
                }
            } catch (ParseException e) {
                // An unparseable date leaves that row's delivery-time text as inflated.
                e.printStackTrace();
            }
            shipmentLayout.addView(shipmentView);

            // Each listener captures its own ShippingPrice, so the selected option and the shown
            // totals always change together.
            shipmentView.setOnClickListener(v -> {
                for (int j = 0; j < shipmentLayout.getChildCount(); j++) {
                    shipmentLayout.getChildAt(j).setActivated(false);
                }
                this.shippingPrice = shippingPrice;
                updateOrder(shippingPrice, payment.getCoupon());
                v.setActivated(true);
            });
        }
        // The discount row is shown only for a coupon with a non-zero percent.
        getView().findViewById(R.id.discount_layout).setVisibility(payment.getCoupon() == null || payment.getCoupon().getPercent() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Card-number row visibility; only the card payment type shows it.
     */
    private void toggleVisibilityOfCardFields(boolean visible) {
        getView().findViewById(R.id.card_layout_number).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes the print price, delivery, discount and total for the chosen option. All amounts are
     * formatted by ShippingPrice from the selected count and the coupon, and the total also
     * becomes the pay button label.
     */
    private void updateOrder(ShippingPrice shippingPrice, Coupon coupon) {
        int selectedItemCount = DataSource.getInstance().getSelectedItemCount();
        printPriceView.setText(shippingPrice.getFullPhotoPriceFormat(selectedItemCount));
        deliveryPrice.setText(shippingPrice.getDeliveryFormat());
        discountView.setText(shippingPrice.getDiscountFormat(selectedItemCount, coupon));
        payButton.setText(getString(R.string.pay, shippingPrice.getFullPriceWithDeliveryFormat(DataSource.getInstance().getSelectedItemCount(), coupon)));
    }

    private void payCardSubscribe() {
        // Card pipeline: each click resets orderNumberId and builds a Stripe Card from the stored
        // fields, which is kept only when online and valid. It then posts the order and uploads
        // images, fetches a client secret, and confirms with Stripe. retry() resubscribes to the
        // clicks after any error, so the button keeps working after a failed attempt.
        compositeDisposable.add(payDisposable = RxView.clicks(payButton)
            .doOnNext(o -> orderNumberId = -1)
            .map(o -> {
                PaymentInfo paymentInfo = payment.getPaymentInfo();
                // Integer.valueOf throws on a non-numeric month or year; that error goes to
                // doOnError and the retry below.
                return new Card.Builder(paymentInfo.getCardNumber(), Integer.valueOf(paymentInfo.getMonth()), Integer.valueOf(paymentInfo.getYear()), paymentInfo.getCvv()).build();
            })
            .filter(card -> {
                if (!MiscUtils.isConnected(getContext())) {
                    showErrorDialog(R.string.error, R.string.connect_internet);
                    return false;
                }
                boolean isValid = card.validateCard();
                if (!isValid) {
                    showErrorDialog(R.string.card_not_valid_title, R.string.check_card_message);
                }
                return isValid;
            })
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .switchMap(card -> postPaymentDataObservable()
                .flatMap(imageUploadResponse -> makeCardPayment(card, imageUploadResponse.getResult().getOrderId(), progressDialog))
            )
            .doOnError(throwable -> {
                // The error reaches here before retry resubscribes, so this is where the progress
                // dialog is closed for a failed attempt.
                if (progressDialog.isVisible()) {
                    progressDialog.dismissAllowingStateLoss();
                }
                throwable.printStackTrace();
            })
            .retry()
            .subscribe(
                pair -> confirmStripePayment(pair.first, pair.second),
                throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof IOException) {

                    } else if (throwable instanceof HttpException) {
                    }
                }));
    }

    private void payGPaySubscribe() {
        // Google Pay pipeline: once an order id is known, it builds the payment request and opens
        // the sheet. If the fragment is not resumed, because uploading finished in the background,
        // the launch is deferred to onResume through showGpay.
        compositeDisposable.add(payDisposable = clickGPayObservable()
            .subscribe(o -> {
                PaymentDataRequest request = createPaymentDataRequest();

                if (request != null) {
                    if (isResumed()) {
                        AutoResolveHelper.resolveTask(((PaymentActivity)getActivity()).paymentsClient.loadPaymentData(request), getActivity(), LOAD_PAYMENT_DATA_REQUEST_CODE);
                    }
                    else {
                        showGpay = true;
                    }
                }
            }, throwable -> {
                if (throwable instanceof IOException) {

                } else if (throwable instanceof HttpException) {
                }
                throwable.printStackTrace();
            }));
    }

    /**
     * Same click gating as the card path, minus card checks: resets orderNumberId, requires a
     * connection, throttles to one click per 1000 ms, then posts the order and uploads. Only
     * responses that carry an order id pass on, and retry() keeps the pipeline attached after
     * errors.
     */
    private Observable<Integer> clickGPayObservable() {
        return RxView.clicks(payButton)
                .doOnNext(o -> orderNumberId = -1)
                .filter(o -> {
                    if (!MiscUtils.isConnected(requireContext())) {
                        showErrorDialog(R.string.error, R.string.connect_internet);
                        return false;
                    }
                    return true;
                })
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .switchMap(o -> postPaymentDataObservable())
                .map(imageUploadResponse -> {
                    // A response without a result maps to -1 after showing a server error dialog,
                    // and is dropped below, so no Google Pay sheet is launched for it.
                    if (imageUploadResponse != null && imageUploadResponse.getResult() != null) {
                        // The order id here comes from the last upload response that
                        // postPaymentDataObservable passes on.
                        return imageUploadResponse.getResult().getOrderId();
                    }
                    else {
                        if (progressDialog.isVisible()) {
                            progressDialog.dismissAllowingStateLoss();
                        }
                        showErrorDialog(getString(R.string.error), getString(R.string.server_error));
                    }
                    return -1;
                })
                .filter(orderId -> orderId != -1)
                .doOnError(throwable -> {
                    if (progressDialog.isVisible()) {
                        progressDialog.dismissAllowingStateLoss();
                    }
                    throwable.printStackTrace();
                    // orderNumberId is still -1 if the failure came before the server returned an
                    // order number.
                    sendErrorEvent(orderNumberId, throwable.getMessage());
                })
                .retry();
    }

    /**
     * Fetches the Stripe client secret for the order and pairs it with the card for
     * confirmStripePayment. Progress is set to 50 once the secret arrives; a failure shows the
     * server's message and logs it with the order id.
     */
    private Observable<Pair<String, Card>> makeCardPayment(Card card, int orderId, CompletingOrderDialog progressDialog) {
        return ApiFactory.getPaymentApi().getClientSecret(orderId)
                .observeOn(AndroidSchedulers.mainThread())
                .map(clientSecret -> new Pair<>(clientSecret, card))
                .doOnNext(pair -> {
                    progressDialog.setPaymentProgress(50);
                })
                .doOnError(throwable -> {
                    showErrorDialog(getString(R.string.payment_failed), getErrorMessage(throwable));
                    sendErrorEvent(orderId, throwable.getMessage());
                });
    }

    private void confirmStripePayment(String clientSecret, Card card) {
        // Creates the payment method from the card inside the confirm call; Stripe may start 3D
        // Secure, and the outcome comes back through onActivityResult.
        ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams
                .createWithPaymentMethodCreateParams(PaymentMethodCreateParams.create(card.toPaymentMethodParamsCard()), clientSecret);
        stripe.confirmPayment(getActivity(), confirmParams);
    }

    private void onPaymentResult(int requestCode, Intent data) {
        // Only the Succeeded status counts as paid; any other status is shown as an error and the
        // dialog is closed.
        stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
            @Override
            public void onSuccess(PaymentIntentResult result) {
                StripeIntent.Status status = result.getIntent().getStatus();
                if (status == StripeIntent.Status.Succeeded) {
                    progressDialog.setPaymentProgress(100);
                    // The dialog stays at 100 for 3000 ms before the order is completed.
                    // Completion is skipped if the fragment is no longer visible by then.
                    cardNumberView.postDelayed(() -> {
                        if (isVisible()) {
                            orderCompleted(orderNumberId);
                            if (progressDialog.isVisible()) {
                                progressDialog.dismissAllowingStateLoss();
                            }
                        }
                    }, 3000);
                } else {
                    showErrorDialog(getString(R.string.error), status.toString());
                    if (progressDialog.isVisible()) {
                        progressDialog.dismissAllowingStateLoss();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if (progressDialog.isVisible()) {
                    progressDialog.dismissAllowingStateLoss();
                }
                showErrorDialog(getString(R.string.error), e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends the Google Pay token for the current orderNumberId to the server. Progress goes to 50
     * when the call starts and to 100 when it returns, then waits 1000 ms before closing the
     * dialog. Only a response with a positive order number navigates to the completed screen.
     */
    private void makeGPayPayPalPayment(String tokenId) {
        compositeDisposable.add(ApiFactory.getPaymentApi().completeOrder(orderNumberId, tokenId)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    if (progressDialog.isVisible()) {
                        progressDialog.setPaymentProgress(50);
                    }
                })
                .doOnError(throwable -> {
                    // A failure shows the parsed server message, logs it with the order number,
                    // and tracks a payment failure in Mixpanel.
                    showErrorDialog(getString(R.string.payment_failed), getErrorMessage(throwable));
                    sendErrorEvent(orderNumberId, throwable.getMessage());

                    MixpanelAPI mixpanel = MixpanelAPI.getInstance(getContext(), MIXPANEL_TOKEN);
                    mixpanel.track("PS Payment Failed",new JSONObject());
                    if (throwable instanceof IOException) {

                    } else if (throwable instanceof HttpException) {
                    }
                })
                .doOnNext(o -> progressDialog.setPaymentProgress(100))
                .delay(1000, TimeUnit.MILLISECONDS)
                .doFinally(() -> {
                    if (progressDialog.isVisible()) {
                        progressDialog.dismissAllowingStateLoss();
                    }
                })
                .subscribe(
                        imageUploadResponse -> {
                            // A missing result or an order number of zero or below leaves the user
                            // on this screen with the dialog closed.
                            if (imageUploadResponse.getResult() != null && imageUploadResponse.getResult().getOrderNumber() > 0) {
                                orderCompleted(imageUploadResponse.getResult().getOrderNumber());
                            }
                        },
                        Throwable::printStackTrace));
    }

    /**
     * Posts the order details, uploads every selected image under the returned order number, and
     * then applies the coupon if one was entered. Only the last upload response is passed on, so
     * payment starts once per order. With no selected images no response is emitted and no payment
     * step runs.
     */
    private Observable<ImageUploadResponse> postPaymentDataObservable() {
        // A new wake lock is made for each call, held while the order is posted and images upload,
        // and released in doFinally whatever the outcome.
        final PowerManager.WakeLock wakeLockImage = ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:wakelock");
        // A coupon-apply failure becomes an empty CouponApplyingResult so it never fails the
        // payment, and the combiner always returns the upload response, not the coupon result.
        return ApiFactory.getPaymentApi().postPaymentInfo(createPaymentInfoRequest())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    // The timeout is 3 * 60 * 10 * 1000 = 1,800,000 ms, so the lock is dropped
                    // after 30 minutes even if doFinally never runs.
                    wakeLockImage.acquire(3 * 60 * 10 * 1000L /*30 minutes*/);
                    // One dialog is shared by all steps; it is shown only if not already visible,
                    // so retries do not stack dialogs.
                    if (!progressDialog.isVisible()) {
                        progressDialog.show(getChildFragmentManager(), "dialog");
                    }
                })
                .flatMap(imageUploadResponse -> uploadAttachedImagesObservable(orderNumberId = imageUploadResponse.getResult().getOrderNumber(), progressDialog))
                .doOnError(throwable -> {
                    // Upload and posting errors are shown, logged against orderNumberId, and
                    // tracked in Mixpanel.
                    showErrorDialog(getString(R.string.error_files), getErrorMessage(throwable));
                    sendErrorEvent(orderNumberId, throwable.getMessage());

                    MixpanelAPI mixpanel = MixpanelAPI.getInstance(getContext(), MIXPANEL_TOKEN);
                    mixpanel.track("PS Upload Failed",new JSONObject());
                })
                .doOnComplete(() -> {
                    // When uploading ends while the user is elsewhere, the notification brings
                    // them back to finish paying.
                    if (!isResumed()) {
                        createNotification();
                    }
                })
                .doFinally(() -> wakeLockImage.release())
                .takeLast(1)
                .flatMap(imageUploadResponse -> TextUtils.isEmpty(payment.getPaymentInfo().getCouponCode())
                        ? Observable.just(imageUploadResponse) :
                        ApiFactory.getPaymentApi().applyCoupon(imageUploadResponse.getResult().getOrderId(), payment.getPaymentInfo().getCouponCode())
                        .observeOn(AndroidSchedulers.mainThread())
                        .onErrorReturnItem(new CouponApplyingResult()), (imageUploadResponse, couponApplyingResult) -> imageUploadResponse);
    }

    /**
     * Uploads the selected full-size images one at a time in list order, tagging each response
     * with its 1-based position. Progress is that position over the total; for example, after the
     * 2nd of 3 images, round(2 / 3 * 100) = 67.
     */
    private Observable<ImageUploadResponse> uploadAttachedImagesObservable(int orderNumber, CompletingOrderDialog progressDialog) {
        List<Observable<ImageUploadResponse>> uploadedImagesResponses = new ArrayList<>();
        List<ImageItem> fullSizeImages = DataSource.getInstance().getSelectedFullSizeImages();

        for (int i = 0; i < fullSizeImages.size(); i++) {
            ImageItem imageItem = fullSizeImages.get(i);
            // A copy of the index is needed because the lambda can only capture an effectively
            // final value.
            final int order = i + 1;
            uploadedImagesResponses.add(ApiFactory.getPaymentApi().uploadPhoto(orderNumber, imageItem.getImagePath()).map(imageUploadResponse -> {
                imageUploadResponse.number = order;
                return imageUploadResponse;
            }));
        }

        // concat subscribes to the next upload only after the previous one completes, so the
        // server receives images in selection order.
        return Observable.concat(uploadedImagesResponses).observeOn(AndroidSchedulers.mainThread()).doOnNext(imageUploadResponse -> {
            int progress = Math.round((1.0f * imageUploadResponse.number / uploadedImagesResponses.size()) * 100);
            progressDialog.setImageUploadingProgress(progress);
        });
    }

    /**
     * Builds the order request from the shipping details, the selected image count, the numeric
     * payment type value and the selected shipping method. It must run after setupShippingPrices
     * has set shippingPrice.
     */
    private PaymentInfoRequest createPaymentInfoRequest() {
        PaymentInfoRequest request = new PaymentInfoRequest();
        request.setOrderCity(payment.getShippingInfo().getCity());
        request.setOrderCountry(payment.getShippingInfo().getCountry());
        request.setOrderDevice("Android");
        request.setAppVersion(MiscUtils.getAppVersion(getContext()));
        request.setOrderPhotoAmount(DataSource.getInstance().getSelectedItemCount());
        request.setOrderShipAddress(payment.getShippingInfo().getDeliveryAddress());
        request.setOrderShipAddress2(payment.getShippingInfo().getDetailsAddress());
        request.setOrderZip(payment.getShippingInfo().getZip());
        request.setOrderPaymentMethod(String.valueOf(payment.getPaymentInfo().getPaymentType().value));
        request.setUserEmail(payment.getShippingInfo().getEmail());
        request.setUserFirstName(payment.getShippingInfo().getFirstName());
        request.setUserLastName(payment.getShippingInfo().getLastName());
        request.setUserPhone(payment.getShippingInfo().getPhone());
        request.setPaymentCountry(payment.getShippingInfo().getUserCountry());
        request.setShippingMethodId(shippingPrice.shippingMethodId);
        return request;
    }

    /**
     * Logs the finished order without waiting for the result, returns to MainActivity with
     * CLEAR_TOP so the payment screens above it are closed, and then opens OrderCompletedActivity
     * on top with the order number.
     */
    private void orderCompleted(int orderNumber) {
        String message = String.format(Locale.getDefault(), "Finished order# %d", orderNumber);
        ApiFactory.getPaymentApi().logEvent(new LogEvent(message, MiscUtils.getAppVersion(getContext())))
                .subscribe(logResponse -> {}, Throwable::printStackTrace);
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // MainActivity is started first so that OrderCompletedActivity ends up above it and going
        // back lands on the main screen.
        startActivity(intent);
        intent = new Intent(getContext(), OrderCompletedActivity.class);
        intent.putExtra("orderNumber", orderNumber);
        startActivity(intent);
    }

    /**
     * Builds a Google Pay API version 2.0 request for cards on five networks, with no billing
     * address or email. Tokenization comes from Stripe's GooglePayConfig, so the token in the
     * result is a Stripe token. The total is the final price of the selected shipping option for
     * the selected count and coupon, in that option's country and currency.
     */
    private PaymentDataRequest createPaymentDataRequest() throws JSONException {
        JSONObject tokenizationSpecification = new GooglePayConfig(getContext()).getTokenizationSpecification();
        JSONObject cardPaymentMethod = new JSONObject()
                .put("type", "CARD")
                .put("parameters",
                        new JSONObject()
                                .put("allowedAuthMethods", new JSONArray()
                                        .put("PAN_ONLY")
                                        .put("CRYPTOGRAM_3DS"))
                                .put("allowedCardNetworks",new JSONArray()
                                        .put("AMEX")
                                        .put("DISCOVER")
                                        .put("JCB")
                                        .put("MASTERCARD")
                                        .put("VISA"))
                                .put("billingAddressRequired", false))
                .put("tokenizationSpecification", tokenizationSpecification);
        JSONObject paymentDataRequest = new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0)
                .put("allowedPaymentMethods",new JSONArray()
                        .put(cardPaymentMethod)
                    )
                .put("transactionInfo", new JSONObject()
                        .put("totalPrice", String.valueOf(shippingPrice.getFullPrice(DataSource.getInstance().getSelectedItemCount(), payment.getCoupon())))
                        .put("totalPriceStatus", "FINAL")
                        .put("countryCode", shippingPrice.countryCode)
                        .put("currencyCode", shippingPrice.currency)
                    )
                .put("merchantInfo", new JSONObject()
                        .put("merchantName", "InstaLab app")
                    )
                    .put("emailRequired", false);
        return PaymentDataRequest.fromJson(paymentDataRequest.toString());
    }

    /**
     * Returns a retry prompt by default. For a retrofit2 HTTP error with a body, it parses a
     * PaymentResponseError and returns "error", the field error, and the prompt on separate lines.
     * Any failure while reading or parsing keeps the default.
     */
    private String getErrorMessage(Throwable throwable) {
        String errorMessage = getString(R.string.please_try);
        if (throwable instanceof retrofit2.HttpException) {
            ResponseBody responseBody = ((retrofit2.HttpException) throwable).response().errorBody();
            if (responseBody != null) {
                try {
                    // OkHttp's string() reads and closes the body, so it can be read only once.
                    String json = responseBody.string();
                    PaymentResponseError error = new Gson().fromJson(json, PaymentResponseError.class);
                    if (error != null) {
                        String fieldError = "\n" + error.getFieldError();
                        errorMessage = error.getError() + fieldError + "\n" + getString(R.string.please_try);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return errorMessage;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        compositeDisposable.clear();
        // A positive number means the server created an order that was not finished; the -1 reset
        // value and 0 are not logged.
        if (orderNumberId > 0) {
            ApiFactory.getPaymentApi().logEvent(new LogEvent("User leaves order# " + orderNumberId, MiscUtils.getAppVersion(getContext())))
                    .subscribe(logResponse -> {}, Throwable::printStackTrace);
        }
        // Ends the ConfirmPageEvent subscription made in onActivityCreated.
        RxBus.getInstance().unsubscribe(this);
    }

    /**
     * Sends a log line to the server without waiting for it; for example, a message "timeout" on
     * order 42 is sent as "Error timeout order# 42".
     */
    private void sendErrorEvent(int order, String errorMessage) {
        String message = "Error " + errorMessage + " order# " + order;
        ApiFactory.getPaymentApi().logEvent(new LogEvent(message, MiscUtils.getAppVersion(getContext())))
                .subscribe(logResponse -> {}, Throwable::printStackTrace);
    }

    /**
     * Shows a dialog with a single OK button through MiscUtils.showDialogParentHideNavigation.
     */
    private void showErrorDialog(String title, String message) {
        MiscUtils.showDialogParentHideNavigation(
                new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setNeutralButton(R.string.ok, null).create());
    }

    /**
     * Resource-id overload; it resolves both ids with getString before showing the dialog.
     */
    private void showErrorDialog(int title, int message) {
        showErrorDialog(getString(title), getString(message));
    }

    /**
     * Parses estimated delivery dates like "yyyy-MM-dd" in the default time zone. SimpleDateFormat
     * is not thread-safe, and it is only used from setupShippingPrices, which runs on the main
     * thread.
     */
    private static final SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
}

/*
 * Runs checkout as a chain of asynchronous steps. pay checks the card fields and asks the Stripe
 * library for a token; the token callback calls sendDocument, which starts a DocumentSendTask;
 * onResult takes the returned document id and starts an OrderPostTask; onOrderResult records the
 * purchase and shows the success page. The payment and both tasks are kept in fields, so later
 * steps can reuse the tokenised payment and onStop can cancel whichever task is running. A failure
 * after the progress view is shown hides it, shows a toast and ends the chain there.
 */
package com.privatro.android.address;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.privatro.android.R;
import com.privatro.android.activity.OrderActivity;
import com.privatro.android.model.CardPayment;
import com.privatro.android.model.OrderItem;
import com.privatro.android.model.OrderRequest;
import com.privatro.android.model.Summary;
import com.privatro.android.model.response.DocumentInfo;
import com.privatro.android.model.response.BaseResponse;
import com.privatro.android.model.response.CheckoutInfo;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.task.DocumentResultListener;
import com.privatro.android.task.DocumentSendTask;
import com.privatro.android.task.OrderPostTask;
import com.privatro.android.task.OrderListener;
import com.privatro.android.util.Analytics;
import com.privatro.android.util.CardLayoutUtils;
import com.privatro.android.util.PreferenceStore;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;

/**
 * Checkout: takes the card, gets a payment token for it, posts the design with its envelope and
 * places the order for the posted document. A paid order replaces this page with the success page.
 * The host must be an OrderActivity.
 */
public class PaymentFragment extends Fragment implements DocumentResultListener, OrderListener {

    /**
     * Publishable key handed to the Stripe object that creates the card token in pay.
     */
    private static final String PUBLISHABLE_KEY = "pk_test_giftshop";

    /**
     * Set by pay before tokenising. The token callback stores the token on it and onResult puts it
     * into the OrderRequest, so it must outlive the first two steps.
     */
    private CardPayment payment;
    /**
     * Both tasks are held only so that onStop can cancel them.
     */
    private DocumentSendTask documentTask;
    private OrderPostTask orderTask;

    /**
     * Reads an EditText inside this fragment's view, trimmed. getView is only non-null after
     * onCreateView, so this works only once the layout exists.
     */
    private String readField(int id) {
        return ((EditText) getView().findViewById(id)).getText().toString().trim();
    }

    /**
     * Every error path reaches this method, so the progress overlay that pay showed is hidden
     * before the toast appears.
     */
    private void showMessage(String message) {
        getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the server's own error when it sent one, else the status code.
     */
    private void showError(HttpResponse<? extends BaseResponse> result) {
        // Only the first server error is shown. With a null result the status passed to the format
        // string is 0, and a body with no errors falls back to the real status code.
        if (result != null && result.getBody() != null && !result.getBody().getErrors().isEmpty()) {
            showMessage(result.getBody().getErrors().get(0));
        } else {
            showMessage(getString(R.string.default_error_formatting_string, result != null ? result.getStatusCode() : 0));
        }
    }

    private void pay() {
        try {
            payment = new CardPayment(readField(R.id.edit_card_name), readField(R.id.edit_card_number),
                    readField(R.id.edit_card_expiry), readField(R.id.edit_card_zip));
        } catch (RuntimeException e) {
            // an expiry that is not MM/YY
            payment = null;
        }
        // A null payment means the constructor threw. isValid then checks the parsed fields, and
        // nothing is sent until both checks pass.
        if (payment == null || !payment.isValid()) {
            Toast.makeText(getActivity(), R.string.payment_invalid_card, Toast.LENGTH_LONG).show();
            return;
        }
        // The overlay is shown only after validation, so the invalid-card toast above never needs
        // to hide it.
        getActivity().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        // createToken answers through the callback. onError ends the chain with the exception's
        // message, and onSuccess continues it.
        new Stripe(PUBLISHABLE_KEY).createToken(payment.getCard(), new TokenCallback() {
            @Override
            public void onError(Exception error) {
                showMessage(error.getMessage());
            }

            @Override
            public void onSuccess(Token token) {
                // The token is stored before sendDocument runs, because the OrderRequest built
                // later in onResult carries this same payment object.
                payment.setToken(token);
                sendDocument();
            }
        });
    }

    /**
     * Posts the design with the envelope the review priced; onResult places the order.
     */
    private void sendDocument() {
        OrderActivity act = (OrderActivity) getActivity();
        // White is the fallback for any envelope colour resource other than the three listed
        // cases.
        String color = getString(R.string.white);
        switch (act.getEnvelopeColor()) {
            case R.color.envelope_red:
                color = getString(R.string.red);
                break;
            case R.color.envelope_pool:
                color = getString(R.string.pool);
                break;
            case R.color.envelope_craft:
                color = getString(R.string.craft);
                break;
        }
        OrderItem envelope = new OrderItem(color, act.getEnvelopeCount(), act.getShippingMethod(), act.isPrintReturnAddress(), act.isIncludePostage());
        // The API token and the user id are read from PreferenceStore under the keys api_token and
        // user_id. The order request in onResult reads the same api_token.
        documentTask = new DocumentSendTask(act.getOrder(), envelope, act.getTemplate().getTemplateId(),
                PreferenceStore.getString("api_token", act), act.getEnvelopeOption(),
                PreferenceStore.getString("user_id", act), this);
        documentTask.execute();
    }

    @Override
    public void onResult(HttpResponse<DocumentInfo> result) {
        // A reply without a document id counts as a failure even if the call itself returned;
        // showError then picks the server message or the status code.
        if (result == null || result.getBody() == null || result.getBody().getDocumentId() == null) {
            showError(result);
            return;
        }
        OrderActivity act = (OrderActivity) getActivity();
        // The order refers to the posted design by the document id just returned, and it carries
        // the payment tokenised in pay.
        OrderRequest request = new OrderRequest(result.getBody().getDocumentId(), act.getReturnAddress(),
                act.getShippingAddress(), act.getShippingMethod(), CardLayoutUtils.getOrderRecipients(act, act, act),
                CardLayoutUtils.getOrderPrintAddresses(act, act, act), payment, act.getPromoCode(),
                PreferenceStore.getString("api_token", act));
        orderTask = new OrderPostTask(request, this);
        orderTask.execute();
    }

    /**
     * OrderPostTask hands every answer here, a placed order included.
     */
    @Override
    public void onOrderResult(HttpResponse<CheckoutInfo> result) {
        if (result == null || result.getBody() == null || result.getBody().hasError()) {
            showError(result);
            return;
        }
        // The success path never calls showMessage, so the overlay is hidden here instead.
        getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
        OrderActivity act = (OrderActivity) getActivity();
        CheckoutInfo info = result.getBody();
        Summary summary = act.getEstimate().getSummary();
        String productName = act.getProduct().getName();
        // Quantity for the transaction event is the number of cards mailed for the user plus the
        // blank and the printed cards mailed to the user; for example, 10 + 0 + 5 gives 15.
        long quantity = summary.getMailForMe().getQuantity() + summary.getMailToMe().getBlank().getQuantity()
                + summary.getMailToMe().getPrinted().getQuantity();
        Analytics.trackPurchase(act, act.getOrderType(), productName, info, summary.getTotal());
        Analytics.trackPurchaseTransaction(act, info, act.getProduct(), act.getOrderType(), summary.getTotal(), quantity);
        Analytics.trackOrderFlowPurchase(act, productName, summary, act.getMailingOption(), info);

        // The success page replaces this one and the transaction is added to the back stack, so
        // Back returns to this page.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new OrderSuccessFragment(), "success");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public Context getContext() {
        // Returns the host activity as this fragment's context.
        return getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment, container, false);
        Button payButton = (Button) rootView.findViewById(R.id.btn_pay);
        // Only the pay button starts the checkout chain.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Late answers are dropped with their tasks, and the activity's progress overlay is hidden.
        if (documentTask != null) {
            // Either task is null when pay never reached its step.
            documentTask.cancel(true);
        }
        if (orderTask != null) {
            orderTask.cancel(true);
        }
        getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
    }
}

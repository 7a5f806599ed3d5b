/*
 * Looks up a promo code with the stored API token on a background thread. It reports the code as
 * removed when the code carries an error, and as applied otherwise. The context is held weakly, so
 * if the context is gone before the lookup, the lookup is skipped. A null result, a failed lookup
 * or a cancellation delivers nothing.
 */
package com.privatro.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.privatro.android.model.PromoCode;
import com.privatro.android.repository.PromoCodeRepository;
import com.privatro.android.util.Logger;
import com.privatro.android.util.PreferenceStore;

import java.lang.ref.WeakReference;

public class PromoCodeTask extends AsyncTask<Void, Void, PromoCode> {
    private static final String TAG = PromoCodeTask.class.getSimpleName();
    private PromoCodeListener callback;
    private String promoCode;
    /**
     * Held weakly, so a pending task does not keep the context reachable.
     */
    private WeakReference<Context> contextRef;

    public PromoCodeTask(Context context, PromoCodeListener callback, String promoCode) {
        this.callback = callback;
        this.contextRef = new WeakReference<>(context);
        this.promoCode = promoCode;
    }

    protected PromoCode fetchPromoCode(Void... params) {
        PromoCode promoCode = null;

        // If any of these checks fails, the task returns null without contacting the repository.
        if (!isCancelled() && callback != null && contextRef.get() != null) {
            try {
                String apiToken = PreferenceStore.getString("api_token", contextRef.get());
                promoCode = PromoCodeRepository.getPromoCode(this.promoCode, apiToken);

            } catch (Exception e) {
                Logger.logWithThrowable(TAG, "Problem retrieving product", e);
            }
        }

        return promoCode;
    }

    protected void deliverPromoCode(PromoCode promoCode) {
        // The listener is kept after delivery, and a null code produces no call at all.
        if (!isCancelled() && callback != null && promoCode != null) {
            if (promoCode.hasError()) {
                callback.onPromoRemoved(promoCode);
            }
            else {
                callback.onPromoApplied(promoCode);
            }
        }

    }
    @Override
    protected PromoCode doInBackground(Void[] params) {
        return fetchPromoCode(params);
    }

    @Override
    protected void onPostExecute(PromoCode promoCode) {
        deliverPromoCode(promoCode);
    }
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Drops the listener reference once the task is cancelled.
        callback = null;
    }
}

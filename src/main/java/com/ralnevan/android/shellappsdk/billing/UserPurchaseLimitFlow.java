/*
 * Decides whether the signed-in user may make purchases, and asks temporary users to pick an
 * age-based spending limit first. start stores the callback, then checkTemporaryStatus either
 * trusts a static cache of user ids or asks the server. Non-temporary users are cached and
 * allowed; temporary users go through the age list, a confirmation dialog and a limit-update
 * request. Cancelling the confirmation reopens the age list. The cache is shared by every instance
 * for the life of the process.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.requester.OAuthError;
import com.ralnevan.android.shellappsdk.requester.PurchaseLimitRequest;
import com.ralnevan.android.shellappsdk.requester.UserStatusRequest;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;

import java.util.HashSet;
import java.util.Set;

public class UserPurchaseLimitFlow {

    public interface FlowCallback {
        // ユーザーが購入できるなら、このメソッドが呼ばれます。
        // usage: isTemporary のユーザーが制限をセットすると、このメソッドが呼ばれます。
        //        isTemporary ではないユーザーは、このメソッドを必ず呼び出します。
        void onAllowed();

        // リクエストエラーが起きたとき、このコールバックが呼ばれます。
        void onRequestError(OAuthError error);

        // 予期せぬエラーが起きたとき、このコールバックが呼ばれます。
        void onFailure(Throwable error);

        // 年齢ダイアログ等でキャンセルしたとき、このコールバックが呼ばれます。
        void onCancelled();
    }

    // Dialog出し有無判断
    private static Set<String> cachedUserIds = new HashSet<String>();

    /**
     * Set by start and read by every later step, so start must run first; calling start again on
     * the same instance replaces it.
     */
    FlowCallback callback;
    RalnevanWebView  webView;

    public UserPurchaseLimitFlow(RalnevanWebView webView) {
        this.webView = webView;
    }

    private RalnevanWebView getWebView() {
        return webView;
    }

    private RalnevanContext getRalnevanContext() {
        return webView.getRalnevanContext();
    }

    private RalnevanSession getRalnevanSession() {
        return webView.getRalnevanSession();
    }

    public void start(final FlowCallback callback) {
        this.callback = callback;
        // Without a user id there is nothing to check or cache, so the flow ends with onFailure
        // and sends no request.
        if (getRalnevanSession().getUserId() == null) {
            callback.onFailure(new IllegalArgumentException("userId is null"));
            return;
        }
        checkTemporaryStatus();
    }

    private void checkTemporaryStatus() {
        // A cached id skips the status request and both dialogs and allows the purchase at once.
        if (cachedUserIds.contains(getRalnevanSession().getUserId())) {
            // カッシュに含まれているユーザーが購入できるとする。
            Logger.debug("UserPurchaseLimitFlow", "user " + getRalnevanSession().getUserId() + " found on cache");
            callback.onAllowed();
            return;
        }
        new UserStatusRequest(getRalnevanContext(), getRalnevanSession()).fetch(new UserStatusRequest.UserStatusListener() {
            @Override
            public void onSuccess(UserStatusRequest.UserStatusResponse response) {
                boolean isTemporary = response.isTemporary();
                Logger.debug("UserPurchaseLimitFlow", "user " + getRalnevanSession().getUserId() + " is_temporary = " + isTemporary);
                // Temporary users get no cache entry here; they are cached only after a successful
                // limit update.
                if (isTemporary) {
                    showAgeDialog();
                } else {
                    // テンポラリーユーザー以外は購入できる
                    cachedUserIds.add(getRalnevanSession().getUserId());
                    callback.onAllowed();
                }
            }

            @Override
            public void onErrorResponse(OAuthError error) {
                callback.onRequestError(error);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    private void showAgeDialog() {
        // The web view's context must be an Activity, because the dialogs need one; any other
        // context makes this cast throw ClassCastException.
        final Activity context = (Activity) getWebView().getContext();
        // A finishing activity cannot show the dialog, so the flow ends as a cancellation rather
        // than leaving the callback unanswered.
        if (context.isFinishing()) {
            Logger.error("UserPurchaseLimitFlow", "Failed to show a dialog because activity is finishing");
            callback.onCancelled();
            return;
        }
        new AgeConfirmDialog().show(context, new AgeConfirmDialog.AgeSelectionListener() {

             @Override
             public void onLevelSelected(final UserPurchaseLimitLevel level) {
                 confirmLevel(level);
             }

            @Override
            public void onCancel() {
                callback.onCancelled();
            }
        });
    }

    /**
     * Confirming sends the chosen level to the server; cancelling goes back to the age list
     * instead of ending the flow.
     */
    private void confirmLevel(final UserPurchaseLimitLevel level) {
        showConfirmDialog(level, new ConfirmDialogController.DualConfirmListener() {
            @Override
            public void onConfirm() {
                requestLimitUpdate(level);
            }

            @Override
            public void onCancel() {
                showAgeDialog();
            }
        });
    }

    private void requestLimitUpdate(UserPurchaseLimitLevel level) {
        PurchaseLimitRequest request = new PurchaseLimitRequest(getRalnevanContext(), getRalnevanSession());
        PurchaseLimitRequest.PurchaseLimitPayload payload;
        // If building the payload throws, the exception goes to onFailure and no request is sent.
        try {
            payload = new PurchaseLimitRequest.PurchaseLimitPayload(getRalnevanContext(), getRalnevanSession(), level);
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }
        request.submit(payload, new PurchaseLimitRequest.PurchaseLimitListener() {
            @Override
            public void onSuccess() {
                // The user is cached only after the server accepts the limit, so a failed update
                // shows the dialogs again on the next start.
                cachedUserIds.add(getRalnevanSession().getUserId());
                callback.onAllowed();
            }

            @Override
            public void onErrorResponse(OAuthError error) {
                callback.onRequestError(error);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * On a finishing activity this calls listener.onCancel, which in confirmLevel reopens the age
     * list. That call also sees the finishing activity and ends the flow with onCancelled.
     */
    private void showConfirmDialog(UserPurchaseLimitLevel level, ConfirmDialogController.DualConfirmListener listener) {
        final Activity context = (Activity) getWebView().getContext();
        if (context.isFinishing()) {
            Logger.error("UserPurchaseLimitFlow", "Failed to show a dialog because activity is finishing");
            listener.onCancel();
            return;
        }
        final String message = levelLabel(level) + " でよろしいですか？";
        getRalnevanContext().getWidgetManager().showDualConfirm(context, "年齢確認", message, "OK", "キャンセル", listener);
    }

    /**
     * Returns the same age-band text that the age list shows; for example, LOW gives the 16 to 17
     * band. The return after the switch is needed because the compiler does not treat an enum
     * switch without a default as covering every case.
     */
    private static String levelLabel(UserPurchaseLimitLevel level) {
        switch (level) {
            case HIGH:
                return "15歳以下";
            case LOW:
                return "16〜17歳";
            case NONE:
                return "18歳以上";
        }
        return "18歳以上";
    }
}

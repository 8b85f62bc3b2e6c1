/*
 * Drives one in-app purchase for a web view through a chain of asynchronous steps. The steps are a
 * purchase-limit preflight check, an orphaned-receipt check, the product chooser dialog, a store
 * product lookup, a server begin-purchase request, the store purchase, and then a result dialog.
 * Each step starts the next from its success callback. Terminal paths end in a notify method,
 * which clears the static running flag and calls the listener. The singleton keeps the web view,
 * params, dialogs and selected item as shared state, so setWebView must be called before any flow
 * starts, because almost every step reads the activity, context and session from it.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.billing.GoogleInAppBillingV3Controller.SkuDetails;
import com.ralnevan.android.shellappsdk.requester.BeginPurchaseRequester;
import com.ralnevan.android.shellappsdk.requester.OAuthError;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;
import com.ralnevan.android.shellappsdk.widget.SDKException;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton, reached only through getInstance. Callers configure it with setWebView and setParams,
 * then start a flow with start or startWithOrphanCheck.
 */
public class PurchaseController {

    /**
     * Static guard that allows one flow at a time. start and startWithOrphanCheck set it, and only
     * the notify methods clear it. Paths that return to the chooser, such as the retry dialogs,
     * leave it set.
     */
    private static boolean running = false;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PurchaseController instance = null;

    private PurchaseListener listener;
    private RalnevanWebView webView = null;
    /**
     * Built in onChooseProduct as a list of exactly one item.
     */
    private List<PurchaseItem> purchaseItems;
    /**
     * Store details from the last successful queryProductDetails. verifyProductList reads them.
     */
    private List<SkuDetails> skuDetails;
    private String vcUnitName;
    /**
     * Set in beginPurchaseRequest so the completion dialog can show this item's amount and unit
     * name.
     */
    private PurchaseItem selectedItem;
    /**
     * Passed as-is to each new ProductChooserDialog.
     */
    private JSONObject params = null;

    /**
     * Holds the chooser between showPurchaseDialog and the point where it is dismissed, so
     * onChooseProduct can close it.
     */
    private ProductChooserDialog chooserDialog;
    /**
     * At most one spinner at a time: showProgressDialog always dismisses the previous one first.
     */
    private ProgressDialog progressDialog;

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    synchronized public static PurchaseController getInstance() {
        if (instance == null) {
            instance = new PurchaseController();
        }
        return instance;
    }

    private PurchaseController() {
    }

    /**
     * Must run before start or startWithOrphanCheck. Otherwise the first getWebView().getContext()
     * or getRalnevanSession() call throws NullPointerException.
     */
    public void setWebView(RalnevanWebView webView) {
        this.webView = webView;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    private RalnevanWebView getWebView() {
        return webView;
    }

    /**
     * Resolved on each call rather than cached, so a later setWebView takes effect at the next
     * step.
     */
    private RalnevanContext getRalnevanContext() {
        return webView.getRalnevanContext();
    }

    private RalnevanSession getRalnevanSession() {
        return webView.getRalnevanSession();
    }

    //==========================================================================

    public void start(PurchaseListener listener) {
        // A second caller is turned away through its own listener. The method returns before
        // this.listener is replaced, so the flow already running keeps reporting to its original
        // listener.
        if (running) {
            Logger.error("PurchaseController", "Another instance of PurchaseController is running");
            listener.onException(new IllegalStateException("Another instance of PurchaseController is running"));
            return;
        }

        this.listener = listener;
        running = true;
        // Must come after running is set, because the preflight callbacks lead to the notify
        // methods that clear it.
        runPreflightCheck();
    }

    /**
     * 未処理の購入データの確認のみを行います
     */
    public void startWithOrphanCheck(PurchaseListener listener) {
        // Unlike start, this path never opens the chooser. With no orphan found it reports success
        // at once.
        if (running) {
            Logger.error("PurchaseController", "Another instance of PurchaseController is running");
            listener.onException(new IllegalStateException("Another instance of PurchaseController is running"));
            return;
        }

        this.listener = listener;
        running = true;

        // Reads the web view's context each time the billing controller asks, instead of capturing
        // one Activity when the provider is created.
        final GoogleInAppBillingV3Controller.ActivityProvider activityProvider = new GoogleInAppBillingV3Controller.ActivityProvider() {
            @Override
            public Activity getActivity() {
                return (Activity) getWebView().getContext();
            }
        };

        // Outcome mapping: onResult shows the consumed dialog and then onSuccess. onError -4 goes
        // straight to onSuccess. Any other onError shows the recovered dialog and then
        // onDismissed.
        GoogleInAppBillingV3Controller.getInstance().checkOrphanedReceipts(
                activityProvider,
                getRalnevanSession(),
                new GoogleInAppBillingV3Controller.PurchaseListener() {
                    @Override
                    public void onResult(int returnCode, String message) {
                        Logger.debug("PurchaseController", "Orphaned item was found, and consumed successfully.");
                        showOrphanConsumedDialog();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (errorCode == -4) {
                            Logger.debug("PurchaseController", "Orphaned item was not found.");
                            notifySuccess();
                        } else {
                            Logger.debug("PurchaseController", "Orphaned item was found, and consumed successfully.");
                            showOrphanRecoveredDialog();
                        }
                    }

                    @Override
                    public void onResultWithRetry(int returnCode, String message, boolean canRetry) {
                        Logger.error("PurchaseController", "checkOrphanedReceipt() got error:" + returnCode + ":" + message);

                        // Here -1012 ends the flow with success and no dialog.
                        // checkOrphanedReceipt2 instead shows the error dialog for every code.
                        if (returnCode == -1012) {
                            notifySuccess();
                        } else {
                            showErrorDialogAndReset(returnCode);
                        }
                    }

                    @Override
                    public void onErrorWithRetry(int returnCode, String message, boolean canRetry) {
                        // Cancels whatever canRetry says.
                        dismissAndCancel();
                    }
                }
        );
    }


    //==========================================================================
    // フローのスタート

    private void checkOrphanedReceipt2() {
        // Same orphan check as startWithOrphanCheck, but used by start. When onError reports -4
        // the flow moves on to the product chooser. Any onResultWithRetry code ends with an error
        // dialog and onErrorCode.
        final GoogleInAppBillingV3Controller.ActivityProvider activityProvider = new GoogleInAppBillingV3Controller.ActivityProvider() {
            @Override
            public Activity getActivity() {
                return (Activity) getWebView().getContext();
            }
        };

        GoogleInAppBillingV3Controller.getInstance().checkOrphanedReceipts(
                activityProvider,
                getRalnevanSession(),
                new GoogleInAppBillingV3Controller.PurchaseListener() {
                    @Override
                    public void onResult(int returnCode, String message) {
                        Logger.debug("PurchaseController", "Orphaned item was found, and consumed successfully.");
                        showOrphanConsumedDialog();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (errorCode == -4) {
                            Logger.debug("PurchaseController", "Orphaned item was not found.");
                            // Within the start flow, this is the only way to reach the chooser:
                            // preflight allowed, then no orphaned receipt (-4).
                            showPurchaseDialog();
                        } else {
                            Logger.debug("PurchaseController", "Orphaned item was found, and consumed successfully.");
                            showOrphanRecoveredDialog();
                        }
                    }

                    @Override
                    public void onResultWithRetry(int returnCode, String message, boolean canRetry) {
                        Logger.error("PurchaseController", "checkOrphanedReceipt() got error:" + returnCode + ":" + message);
                        showErrorDialogAndReset(returnCode);
                    }

                    @Override
                    public void onErrorWithRetry(int returnCode, String message, boolean canRetry) {
                        dismissAndCancel();
                    }
                }
        );
    }

    /**
     * The spinner opened here stays up through the orphan check. showPurchaseDialog, a result
     * dialog, or dismissAndCancel takes it down.
     */
    private void runPreflightCheck() {
        showProgressDialog();

        new UserPurchaseLimitFlow(getWebView()).start(new UserPurchaseLimitFlow.FlowCallback() {
            @Override
            public void onAllowed() {
                checkOrphanedReceipt2();
            }

            @Override
            public void onRequestError(OAuthError oauthError) {
                // Joins the OAuth error and its description as "error:description". It is wrapped
                // in a plain Exception so the network dialog and the listener's onException
                // receive a Throwable.
                String errorMessage = oauthError.getError() + ":" + oauthError.getErrorDescription();
                Logger.error("PurchaseController", "error: " + errorMessage);
                showThrowableDialog(new Exception(errorMessage));
            }

            @Override
            public void onFailure(Throwable e) {
                Logger.warn("PurchaseController", "exception:", e);
                showThrowableDialog(e);
            }

            @Override
            public void onCancelled() {
                dismissAndCancel();
            }
        });
    }

    private void showPurchaseDialog() {
        // The spinner from the preflight or a begin-purchase step must be gone before the chooser
        // is shown.
        dismissProgressDialog();

        Activity mainActivity = (Activity) getWebView().getContext();
        // No dialog can be shown on a finishing activity, so the flow ends as cancelled rather
        // than staying open with no UI.
        if (mainActivity.isFinishing()) {
            Logger.error("PurchaseController", "Failed to show a dialog because activity is finishing");
            dismissAndCancel();
            return;
        }

        // A new chooser is built on each call, including re-entries from retry dialogs, and it
        // replaces any previous reference.
        chooserDialog = new ProductChooserDialog(mainActivity, getWebView(), params);
        chooserDialog.setUserAgent(getRalnevanSession().getUserAgent());
        chooserDialog.setListener(new ProductChooserDialog.ProductChooserListener() {
            @Override
            public void onSuccess() {
                // A chooser that reports success ends the flow through dismissAndCancel, so the
                // listener gets onCancelled rather than onSuccess.
                chooserDialog.dismiss();
                chooserDialog = null;
                dismissAndCancel();
            }

            @Override
            public void onFailure(Throwable e) {
                // The reference is cleared before the error dialog, so a later showPurchaseDialog
                // starts from a fresh chooser.
                chooserDialog.dismiss();
                chooserDialog = null;
                showThrowableDialog(e);
            }
        });
        chooserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The dialog is already cancelling itself here, so only the reference is dropped
                // before ending the flow.
                chooserDialog = null;
                dismissAndCancel();
            }
        });
        if (chooserDialog != null) {
            chooserDialog.show();
        }
    }

    //==========================================================================
    // 引数チェック

    public void onChooseProduct(JSONObject params) {
        // 引数チェック処理
        PurchaseItem item;
        // The PurchaseItem constructor parses the JSON. Malformed input shows the network error
        // dialog and ends with onException, and the chooser is left open.
        try {
            item = new PurchaseItem(params);
        } catch (JSONException e) {
            Logger.warn("PurchaseController", "choose_product exception: ", e);
            showThrowableDialog(e);
            return;
        }
        // A missing key and an empty string are treated the same: optString falls back to "" and
        // the isEmpty check rejects it.
        String vcUnitName = params.optString("vc_unit_name", "");
        if (vcUnitName.isEmpty()) {
            Exception e = new SDKException("vc unit name is empty");
            Logger.warn("PurchaseController", "choose_product exception: ", e);
            showThrowableDialog(e);
            return;
        }

        ////////////////////////////
        // フロー開始
        //
        this.vcUnitName = vcUnitName;

        // Expects the chooser from showPurchaseDialog to still be open. It is closed before the
        // spinner so the two are never shown together.
        chooserDialog.dismiss();
        chooserDialog = null;

        showProgressDialog();

        // Only the single chosen item is queried and purchased. The list shape lets
        // verifyProductList check each entry the same way.
        purchaseItems = new ArrayList<PurchaseItem>();
        purchaseItems.add(item);

        // 商品情報をストアから取得
        queryProductDetails(toProductIds(purchaseItems));
    }


    //==========================================================================
    // 商品情報取得

    private void queryProductDetails(List<String> productIds) {
        // On success the store details are kept for verification. On failure the store's error
        // code goes through the error dialog and ends in onErrorCode.
        GoogleInAppBillingV3Controller.getInstance().queryProductDetails(productIds,
            new GoogleInAppBillingV3Controller.ProductDetailsListener() {

                @Override
                public void onSuccess(List<SkuDetails> skuDetails) {
                    PurchaseController.this.skuDetails = skuDetails;
                    verifyProductList();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Logger.error("PurchaseController", "getProductDetails error: errorCode=" + errorCode + ", message=" + message);
                    showErrorDialogAndReset(errorCode);
                }

            });
    }


    //==========================================================================
    // 商品一覧照合（アンマッチの場合、現時点では途中終了。）

    private void verifyProductList() {
        // Each chosen product id must appear in the store details. The first missing one stops the
        // flow with -1018, which the error dialog reports as payments not being available in this
        // app.
        for (PurchaseItem item : purchaseItems) {
            String product_id = item.getProductId();
            SkuDetails s = findProductDetail(skuDetails, product_id);
            if (s == null) {
                Logger.error("PurchaseController", "Missing product in IAB: " + product_id);
                showErrorDialogAndReset(-1018);
                return;
            }
        }
        // Only the first item is purchased, even if the list held several.
        if (purchaseItems.size() > 0) {
            // 先頭の商品のみ購入する
            beginPurchaseRequest(purchaseItems.get(0));
        } else {
            Logger.warn("PurchaseController", "check_product_list_match exception: ", new SDKException("Product is empty"));
        }
    }


    //==========================================================================
    // beginPurchase送信

    private void beginPurchaseRequest(PurchaseItem item) {
        // Recorded before the request so showPurchaseSuccess can describe the item after the store
        // flow returns.
        selectedItem = item;

        // A spinner is shown again because the server round-trip is next. showProgressDialog
        // clears any previous one first.
        showProgressDialog();

        // The server request uses the item's getItemId, while the store lookup above matched on
        // getProductId.
        final String productId = item.getItemId();

        // begin purchase送信
        BeginPurchaseRequester beginPurchaseRequester = new BeginPurchaseRequester(getRalnevanContext(), getRalnevanSession());
        BeginPurchaseRequester.BeginPurchaseRequest beginPurchaseRequest;
        try {
            // A failure while building the request is treated like a network error. The user
            // confirms and then returns to the chooser, and the flow stays running.
            beginPurchaseRequest = new BeginPurchaseRequester.BeginPurchaseRequest(getRalnevanContext(), getRalnevanSession(), productId);
        } catch (Exception e) {
            showExceptionRetry(e);
            return;
        }
        beginPurchaseRequester.beginPurchase(beginPurchaseRequest,
            new BeginPurchaseRequester.BeginPurchaseListener() {
                @Override
                public void onSuccess(BeginPurchaseRequester.BeginPurchaseResponse beginPurchaseResponse) {
                    // The order id, product id and unit price all come from the server response,
                    // not from the local item, and go to the store purchase unchanged.
                    String orderId = beginPurchaseResponse.getOrderId();
                    String responseProductId = beginPurchaseResponse.getProductId();
                    String unitPrice = beginPurchaseResponse.getUnitPrice();
                    launchPurchaseFlow(orderId, responseProductId, unitPrice);
                }

                @Override
                public void onFailure(BeginPurchaseRequester.BeginPurchaseResponse beginPurchaseResponse) {
                    Logger.error("PurchaseController", "error: status=" + beginPurchaseResponse.getStatus() + ", message=" + beginPurchaseResponse.getMessage());

                    // サーバーのステータスをエラーコードに変換
                    int errorCode = BillingResultCodes.mapServerError(beginPurchaseResponse.getStatus());
                    // After the user confirms, the chooser reopens so another product or a retry
                    // can be chosen. The flow is not ended.
                    showPurchaseErrorRetry(errorCode);
                }

                @Override
                public void onError(Throwable throwable) {
                    Logger.warn("PurchaseController", "exception:", throwable);
                    showExceptionRetry(throwable);
                }
            });
    }


    //==========================================================================
    // launchPurchase

    private void launchPurchaseFlow(String orderId, String productId, String unitPrice) {
        // The spinner is taken down before the store purchase UI takes over the activity.
        dismissProgressDialog();

        final GoogleInAppBillingV3Controller.ActivityProvider activityProvider = new GoogleInAppBillingV3Controller.ActivityProvider() {
            @Override
            public Activity getActivity() {
                return (Activity) getWebView().getContext();
            }
        };

        // Outcome mapping: onResult leads to the completion dialog and onSuccess, and onError
        // leads to the order-resent dialog and onDismissed. onResultWithRetry with canRetry true
        // shows an error and ends with onErrorCode, and with canRetry false it returns to the
        // chooser. onErrorWithRetry cancels when canRetry is true and reopens the chooser
        // otherwise.
        GoogleInAppBillingV3Controller.getInstance().launchPurchase(
            activityProvider,
            getRalnevanSession(),
            orderId,
            productId,
            null,
            unitPrice,
            new GoogleInAppBillingV3Controller.PurchaseListener() {
                @Override
                public void onResult(int returnCode, String message) {
                    showPurchaseSuccess();
                }

                @Override
                public void onError(int errorCode, String message) {
                    showOrderResentDialog();
                }

                @Override
                public void onResultWithRetry(int returnCode, String message, boolean canRetry) {
                    Logger.error("PurchaseController", "purchaseItem error: errorCode=" + returnCode + ", message=" + message);
                    if (canRetry) {
                        showErrorDialogAndReset(returnCode);
                    } else {
                        showPurchaseErrorRetry(returnCode);
                    }
                }

                @Override
                public void onErrorWithRetry(int returnCode, String message, boolean canRetry) {
                    if (canRetry) {
                        dismissAndCancel();
                    } else {
                        showPurchaseDialog();
                    }
                }
            }
        );
    }

    //==========================================================================
    // リトライ系ダイアログ

    private void showPurchaseErrorRetry(int errorCode) {
        // Confirming returns to the chooser, so running stays true and the same listener keeps the
        // flow.
        dismissProgressDialog();
        showPurchaseErrorDialog(errorCode,
            new ConfirmDialogController.SingleConfirmListener() {
                @Override
                public void onConfirm() {
                    showPurchaseDialog();
                }
            });
    }

    /**
     * Shows the fixed network error text whatever the throwable is. Confirming reopens the chooser
     * without notifying the listener.
     */
    private void showExceptionRetry(final Throwable throwable) {
        dismissProgressDialog();
        showNetworkErrorDialog(throwable,
                               new ConfirmDialogController.SingleConfirmListener() {
                                   @Override
                                   public void onConfirm() {
                                       showPurchaseDialog();
                                   }
                               });
    }

    /**
     * The listener's onSuccess fires only after the user confirms the completion dialog. If the
     * activity is finishing, it fires at once.
     */
    private void showPurchaseSuccess() {
        dismissProgressDialog();
        showPurchaseCompleteDialog(selectedItem,
            new ConfirmDialogController.SingleConfirmListener() {
                @Override
                public void onConfirm() {
                    notifySuccess();
                }
            });
    }

    /**
     * Takes no arguments, so it cannot clash with the one-argument overload below that builds the
     * dialog. Confirming ends with onDismissed.
     */
    private void showOrderResentDialog() {
        dismissProgressDialog();
        showOrderResentDialog(
            new ConfirmDialogController.SingleConfirmListener() {
                @Override
                public void onConfirm() {
                    notifyDismissed();
                }
            });
    }

    /**
     * Confirming ends with onSuccess, unlike the recovered dialog below, which ends with
     * onDismissed.
     */
    private void showOrphanConsumedDialog() {
        dismissProgressDialog();
        showOrphanConsumedDialog(
                new ConfirmDialogController.SingleConfirmListener() {
                    @Override
                    public void onConfirm() {
                        notifySuccess();
                    }
                });
    }

    private void showOrphanRecoveredDialog() {
        dismissProgressDialog();
        showOrphanRecoveredDialog(
                new ConfirmDialogController.SingleConfirmListener() {
                    @Override
                    public void onConfirm() {
                        notifyDismissed();
                    }
                });
    }

    /**
     * The code is captured as final so the confirm callback can pass the same value to
     * onErrorCode.
     */
    private void showErrorDialogAndReset(final int errorCode) {
        dismissProgressDialog();
        showPurchaseErrorDialog(errorCode, new ConfirmDialogController.SingleConfirmListener() {
            @Override
            public void onConfirm() {
                notifyErrorCode(errorCode);
            }
        });
    }

    /**
     * Confirming passes the original throwable to onException, so the listener sees the real cause
     * even though the dialog text is generic.
     */
    private void showThrowableDialog(final Throwable throwable) {
        dismissProgressDialog();
        showNetworkErrorDialog(throwable, new ConfirmDialogController.SingleConfirmListener() {
            @Override
            public void onConfirm() {
                notifyErrorException(throwable);
            }
        });
    }


    //==========================================================================
    // Notifyユーティリティ

    private void dismissAndCancel() {
        // The spinner is removed before the listener runs, so no dialog is left over if the caller
        // starts a new flow from onCancelled.
        dismissProgressDialog();
        notifyCancelled();
    }

    private void notifySuccess() {
        // Cleared before the listener call, so a listener that calls start from inside onSuccess
        // is not turned away as a second flow.
        running = false;
        listener.onSuccess();
    }

    private void notifyDismissed() {
        running = false;
        listener.onDismissed();
    }

    private void notifyErrorCode(int errorCode) {
        running = false;
        listener.onErrorCode(errorCode);
    }

    private void notifyErrorException(Throwable throwable) {
        running = false;
        listener.onException(throwable);
    }

    private void notifyCancelled() {
        running = false;
        listener.onCancelled();
    }


    //==========================================================================
    // ダイアログコントローラ

    private void showProgressDialog() {
        // Dismissing first keeps at most one spinner. If the activity is null or finishing, the
        // step goes on without a spinner instead of failing.
        dismissProgressDialog();

        Activity mainActivity = (Activity) getWebView().getContext();
        if (mainActivity == null || mainActivity.isFinishing()) {
            return;
        }

        progressDialog = new ProgressDialog(mainActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("通信中...");
        // Not cancelable, so the back key cannot dismiss the spinner while a request is in flight
        // and its callback is still pending.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showPurchaseCompleteDialog(
            PurchaseItem item, ConfirmDialogController.SingleConfirmListener listener) {
        Activity a = (Activity) getWebView().getContext();
        // With no way to show the dialog, the confirm callback runs at once so the flow still
        // reaches its listener. The other dialog helpers below use the same fallback.
        if (a.isFinishing()) {
            Logger.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
            listener.onConfirm();
            return;
        }
        String price;
        try {
            // Formats the amount with the default locale's grouping, so "12000" becomes "12,000"
            // in a locale that groups with commas. A non-numeric or null amount throws
            // NumberFormatException, and the raw string is used instead.
            price = NumberFormat.getNumberInstance().format(Long.valueOf(item.getAmount()));
        } catch (NumberFormatException e) {
            price = item.getAmount();
        }
        // The message is the formatted amount, then the item's unit name, then a fixed completion
        // phrase.
        String message = price + item.getUnitName() + " の購入が完了しました";
        getRalnevanContext().getWidgetManager().showConfirm(a, "購入完了", message, "OK", listener);
    }

    /**
     * Used after the store purchase's onError. The title and text are the same as in the two
     * orphan dialogs below.
     */
    private void showOrderResentDialog(
            ConfirmDialogController.SingleConfirmListener listener) {
        Activity a = (Activity) getWebView().getContext();
        if (a.isFinishing()) {
            Logger.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
            listener.onConfirm();
            return;
        }
        getRalnevanContext().getWidgetManager().showConfirm(
            a,
            "注文データ再送完了",
            "注文データの再送が完了しました。",
            "OK",
            listener
            );
    }

    /**
     * Confirming it leads to onSuccess through showOrphanConsumedDialog().
     */
    private void showOrphanConsumedDialog(
            ConfirmDialogController.SingleConfirmListener listener) {
        Activity a = (Activity) getWebView().getContext();
        if (a.isFinishing()) {
            Logger.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
            listener.onConfirm();
            return;
        }
        getRalnevanContext().getWidgetManager().showConfirm(
                a,
                "注文データ再送完了",
                "注文データの再送が完了しました。",
                "OK",
                listener
        );
    }

    /**
     * Same text as the consumed dialog, but its caller ends the flow with onDismissed.
     */
    private void showOrphanRecoveredDialog(
            ConfirmDialogController.SingleConfirmListener listener) {
        Activity a = (Activity) getWebView().getContext();
        if (a.isFinishing()) {
            Logger.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
            listener.onConfirm();
            return;
        }
        getRalnevanContext().getWidgetManager().showConfirm(
                a,
                "注文データ再送完了",
                "注文データの再送が完了しました。",
                "OK",
                listener
        );
    }


    /**
     * Maps an error code to a title and message. Several codes share a group. Codes in the
     * no-dialog group call the listener at once, and any code not listed falls to the generic
     * system-error text.
     */
    private void showPurchaseErrorDialog(
        int errorCode, ConfirmDialogController.SingleConfirmListener listener) {
        Activity a = (Activity) getWebView().getContext();
        if (a.isFinishing()) {
            Logger.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
            listener.onConfirm();
            return;
        }

        String title;
        String message;

        switch (errorCode) {
            // -1024 is the only code with a dedicated title and message. The other groups reuse
            // the purchase-error, system-error or network-error texts.
            case -1024:
                title = "ゲームポイントの購入について";
                message = "現在、ゲームポイントのご購入を一時的に停止させていただいております。誠に申し訳ございませんが、再開までしばらくお待ちください。";
                break;

            case -1022:
            case -1019:
                title = "購入エラー";
                message = "月内にmobageでご利用いただける金額を超えてしまうため、購入することができません。";
                break;

            case -1021:
                title = "購入エラー";
                message = "お客様のアカウントでは現在ご購入いただけません。管理者にお問い合わせ下さい。";
                break;

            case -1020:
            case -1018:
                title = "購入エラー";
                message = "このアプリでは決済をご利用頂けません。管理者にお問い合わせ下さい。";
                break;

            case -1017:
            case -1010:
                title = "購入エラー";
                message = "購入エラーが発生しました。最初から操作を行ってください。";
                break;

            case -1016:
            case -1015:
            case -1013:
            case -1009:
                title = "システムエラー";
                message = "決済がご利用いただけない不具合が発生しております。対応完了までしばらくお待ちください。この度はご迷惑をお掛けし、誠に申し訳ありません。";
                break;

            // Shown with an empty title, unlike every other group.
            case -1012:
                title = "";
                message = "この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。";
                break;

            case -1014:
            case -1011:
            case -1008:
            case -1006:
            case -1004:
            case -1002:
            case -1001:
            // Small positive codes 2 to 8 share the network-error text with the listed negative
            // server codes.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                title = "ネットワークエラー";
                message = "購入データが送信できませんでした。再送するため、ネットワーク接続をご確認のうえ再度購入ボタンを押して下さい。";
                break;

            // ダイアログを出さずにそのまま終了する
            case -1000:
            case -4:
            case -3:
            case -2:
            case -1:
            case 1:
                Logger.error("PurchaseController", "Unexpected errorCode: " + errorCode);
                if (listener != null) {
                    listener.onConfirm();
                }
                return;

            default:
                title = "システムエラー";
                message = "決済がご利用いただけない不具合が発生しております。対応完了までしばらくお待ちください。この度はご迷惑をお掛けし、誠に申し訳ありません。";
                break;
        }

        getRalnevanContext().getWidgetManager().showConfirm(a, title, message, "OK", listener);
    }

    private void showNetworkErrorDialog(
            Throwable throwable,
            ConfirmDialogController.SingleConfirmListener listener) {
        // The throwable is not used in the text. Every caller gets the same fixed network message.
        Activity a = (Activity) getWebView().getContext();
        if (a.isFinishing()) {
            Logger.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
            listener.onConfirm();
            return;
        }

        getRalnevanContext().getWidgetManager().showConfirm(
            a,
            "ネットワークエラー",
            "データが受信できませんでした。ネットワーク接続をご確認のうえ再度購入ボタンを押して下さい。",
            "OK",
            listener
        );
    }


    //==========================================================================
    // ユーティリティ関数

    private static List<String> toProductIds(List<PurchaseItem> purchaseItems) {
        // Keeps the order of purchaseItems and presizes the list to its size. An empty input gives
        // an empty list.
        List<String> local = new ArrayList<String>(purchaseItems.size());
        for (PurchaseItem item : purchaseItems) {
            local.add(item.getProductId());
        }
        return local;
    }

    /**
     * Linear scan that returns the first detail whose product id equals productId, or null when
     * none match or the list is empty.
     */
    private static SkuDetails findProductDetail(List<SkuDetails> details, String productId) {
        for (SkuDetails d : details) {
            if (d.getProductId().equals(productId)) {
                return d;
            }
        }
        return null;
    }


    //==========================================================================
    // コールバックインタフェース

    public interface PurchaseListener {

        /**
         * Called after the purchase completion or orphan-consumed dialog is confirmed, or at once
         * when startWithOrphanCheck finds no orphan or gets -1012.
         */
        void onSuccess();

        /**
         * Called after the order-resent or orphan-recovered dialog is confirmed.
         */
        void onDismissed();

        /**
         * Receives the code shown by showErrorDialogAndReset, after the user confirms or at once
         * when that code needs no dialog.
         */
        void onErrorCode(int errorCode);

        /**
         * Receives the throwable shown in the network dialog. start and startWithOrphanCheck also
         * call it directly when a flow is already running.
         */
        void onException(Throwable throwable);

        /**
         * Called for cancellations and also when the chooser reports success. In every case
         * running is cleared first.
         */
        void onCancelled();
    }
}

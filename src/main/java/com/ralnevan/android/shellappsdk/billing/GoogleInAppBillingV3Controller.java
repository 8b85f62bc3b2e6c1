/*
 * Runs Google Play in-app billing v3 for the SDK. It binds the Play billing service, looks up
 * product details, and launches purchases through GoogleInAppBillingV3Activity. It then posts the
 * signed receipt to the SDK server, consumes the item and reports one result code to a
 * PurchaseListener. The shared instance comes from create() and needs initialize() and
 * bindBillingService() before isBillingAvailable() lets any flow start. Only one named sequence
 * runs at a time: each flow enters it with startSequence and leaves it through endSequence or
 * forceExitSequence. Listener, session and activity provider are set by each public entry point
 * and cleared in onPurchaseFinished.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.DeviceCharacteristics;
import com.ralnevan.android.shellappsdk.util.Either;
import com.ralnevan.android.shellappsdk.util.LogStub;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.HttpResponse;
import jp.obtarel.android.http.HttpServiceBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppBillingV3Controller {
	private static String LOG_TAG = GoogleInAppBillingV3Controller.class.getSimpleName();
	
	/**
	 * Set in onServiceConnected and nulled in onServiceDisconnected; while null,
	 * isBillingAvailable returns false and no flow can start.
	 */
	private IInAppBillingService billingService;
	/**
	 * True only after the bound service answered 0 to isBillingSupported for "inapp"; if that call
	 * throws RemoteException the flag keeps its previous value, which starts as false.
	 */
	private boolean billingSupported;
	private Context context;
	private DeviceCharacteristics appInfo;
	/**
	 * activityProvider and listener are set by checkOrphanedReceipts or launchPurchase and reset
	 * to null in onPurchaseFinished, so a result that arrives after cleanup is only logged.
	 */
	private ActivityProvider activityProvider;
	private ConfirmDialogController dialogs;
	private PurchaseListener listener;

	/**
	 * ralnevanContext is kept for signing request bodies; session is set per flow and supplies the
	 * client id, user id and purchase endpoint.
	 */
	private RalnevanContext ralnevanContext;
	private RalnevanSession session;

	/**
	 * sequenceInProgress and sequenceName are the single-flight guard: startSequence refuses with
	 * -1011 while one is running, and isBillingAvailable refuses new public calls for the same
	 * reason.
	 */
	private boolean sequenceInProgress = false;
	private String sequenceName = "";
	
	/**
	 * Local order id given to every LogStub.log call and to the buy intent as the mbgaOrderId
	 * extra; launchPurchase sets the caller's id, checkOrphanedReceipts an empty string.
	 */
	private String orderId = null;

	private static GoogleInAppBillingV3Controller instance;
	
	/**
	 * Fallback orderId used by Purchase.parse when the signed JSON has no orderId key.
	 */
	private static String dummyOrderId = "dummy";
	
    private GoogleInAppBillingV3Controller() {
    }

    /**
     * Each call replaces the shared instance with a fresh one, so the old instance's connection,
     * sequence and listener are no longer reachable through getInstance; the new one must be
     * initialized and bound again.
     */
    public static GoogleInAppBillingV3Controller create() {
        instance = new GoogleInAppBillingV3Controller();
        return instance;
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }
    
    /**
     * Returns null if create() was never called; the log entry carries a new IllegalStateException
     * so the early caller's stack appears in the log.
     */
    public static GoogleInAppBillingV3Controller getInstance() {
    	if (instance == null) {
    		Logger.info(LOG_TAG, "GoogleInAppBillingV3Controller's instance is not created yet.",
    				new IllegalStateException());
    	}
        return instance;
    }

	/**
	 * Must run before any flow, because it supplies the app context, the package and version info
	 * in appInfo, and the dialog controller used for the resend and retry prompts.
	 */
	public void initialize(RalnevanContext context) {
		Logger.debug(LOG_TAG, "GoogleInAppBillingV3Controller.initialize()");
		this.ralnevanContext = context;
		this.context = context.getAppContext();
		this.appInfo = context.getAppInfoProvider();
		this.dialogs = context.getWidgetManager();
	}

	/**
	 * Rejects with -1012 when billing is unusable, enters the Get Product Details sequence, then
	 * queries the store on a background thread and calls the listener from onPostExecute on the
	 * main thread. The sequence ends only after the listener returns, so a billing call made
	 * synchronously inside onSuccess or onError is still refused.
	 */
	public void queryProductDetails(List<String> productIds, ProductDetailsListener listener) {
		if (!isBillingAvailable()) {
			listener.onError(-1012, "BillingService is not supported in this console.");
			return;
		}

		try {
			startGetProductDetails();
		} catch (IabException e) {
			Logger.warn(LOG_TAG, e.message + "\nDesc: " + BillingResultCodes.describe(e.response), e);
			listener.onError(e.response, e.message);
			return;
		}

		new AsyncTask<List<String>, Void, Either<List<SkuDetails>, IabException>>() {
			@Override
			protected Either<List<SkuDetails>, IabException> doInBackground(List<String>... params) {
				try {
					return Either.<List<SkuDetails>, IabException> left(querySkuDetails(params[0]));
				} catch (IabException e) {
					return Either.<List<SkuDetails>, IabException> right(e);
				}
			}

			@Override
			protected void onPostExecute(Either<List<SkuDetails>, IabException> result) {
				deliverProductDetails(result);
			}

			protected void deliverProductDetails(Either<List<SkuDetails>, IabException> resultCode) {
				if (resultCode.isLeft()) {
					List<SkuDetails> details = resultCode.getLeft();
					listener.onSuccess(details);
					endGetProductDetails();

				} else {
					IabException e = resultCode.getRight();
					Logger.warn(LOG_TAG, e.message + "\nDesc: " + BillingResultCodes.describe(e.response), e);
					listener.onError(e.response, e.message);
					endGetProductDetails();
				}
			}
		}.execute(productIds);
	}

	/**
	 * Runs off the main thread and sends all ids in one ITEM_ID_LIST request with API version 3
	 * and type "inapp". A nonzero response code, a missing DETAILS_LIST or a single entry that is
	 * not valid JSON fails the whole query, so no partial list is returned. Remote errors become
	 * -1001 and malformed bundles -1002.
	 */
	private List<SkuDetails> querySkuDetails(List<String> productIds) throws IabException {
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIds));
		Bundle skuDetails;
		try {
			skuDetails = billingService.getSkuDetails(3, appInfo.getPackageName(), "inapp", querySkus);
		} catch (RemoteException e) {
			Logger.warn(LOG_TAG, "Remote error on getPurchases().", e);
			throw new IabException(-1001, "Remote exception while consuming.");
		}
		int response = getResponseCode(skuDetails);
		Logger.debug(LOG_TAG, "sku details response: " + String.valueOf(response));

		if (response != 0) {
			Logger.warn(LOG_TAG, "getSkuDetails() failed: " + BillingResultCodes.describe(response));
			throw new IabException(response, "getSkuDetails() failed.");
		}
		if (!skuDetails.containsKey("DETAILS_LIST")) {
			Logger.error(LOG_TAG, "Bundle returned from getSkuDetails() doesn't contain required fields.");
			throw new IabException(-1002, "Corrupted response received on getSkuDetails().");
		}

		List<SkuDetails> result = new ArrayList<SkuDetails>();
		for (String singleSkuDetailsStr : skuDetails.getStringArrayList("DETAILS_LIST")) {
			SkuDetails singleSkuDetails = null;
			try {
				singleSkuDetails = new SkuDetails(singleSkuDetailsStr);
			} catch (JSONException e) {
				Logger.error(LOG_TAG, "Sku details is not right json:" + singleSkuDetailsStr);
				throw new IabException(-1002, "Corrupted response received on getSkuDetails().");
			}
			result.add(singleSkuDetails);
		}
		return result;
	}

	/**
	 * Entry point for receipts that were paid for but never consumed: stores the per-flow
	 * collaborators, clears orderId so log entries carry an empty id, then starts the Get
	 * Purchases flow or reports failure.
	 */
	public void checkOrphanedReceipts(ActivityProvider aProvider, RalnevanSession ralnevanSession, PurchaseListener aListener) {
		this.activityProvider = aProvider;
		this.session = ralnevanSession;
		this.listener = aListener;

		orderId = "";

		LogStub.log(orderId, "08:checkIABOrphanedReceipt");

		if (isBillingAvailable()) {
			consumeUnconsumedItems();
		} else {

			// -1012 has no case in onPurchaseFinished, so it reaches onErrorWithRetry with
			// retryAllowed false because no purchase is passed.
			onPurchaseFinished(-1012, "BillingService is not supported in this console.", null);
		}
	}

	/**
	 * Starts a new purchase: localOrderId becomes orderId for logging and the buy intent, and
	 * productId is the store SKU sent to getBuyIntent.
	 */
	public void launchPurchase(ActivityProvider aProvider, RalnevanSession ralnevanSession,
			String localOrderId, String productId, String productType, String amount, PurchaseListener aListener) {

		this.activityProvider = aProvider;
		this.session = ralnevanSession;
		this.listener = aListener;

		// Android OS情報を付与
		String androidInfo = ""
			+ DeviceCharacteristics.getDevice() + ":"
			+ appInfo.getNetworkOperator() + ":"
			+ com.ralnevan.android.shellappsdk.util.DeviceCharacteristics.getCpuAbi() + ":"
			+ com.ralnevan.android.shellappsdk.util.DeviceCharacteristics.getOsVersion() + ":"
			+ appInfo.getVersionCode() + ":"
			+ UserAgentConfig.getInstance().getVersion();

		// The colon-joined device string is URL-encoded before logging, so each ':' separator
		// becomes %3A and a space becomes '+'; if encoding threw, the empty string would be logged
		// instead.
		String androidInfoEnc = "";
		try {
			androidInfoEnc = URLEncoder.encode(androidInfo, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		// 定数なのでエラーは発生しない
		}

		// Set before the availability check so the -1012 path and every later step log carry this
		// order id.
		this.orderId = localOrderId;

		LogStub.log(orderId, "01:ngCommandReceived", androidInfoEnc);

		if (isBillingAvailable()) {
			// buildPurchaseRequest puts its first argument under "key" and its third under
			// "unitPrice", so ("A1", "inapp", "120") yields a payload with key "A1" and unitPrice
			// "120".
			launchPurchaseFlow(productId, buildPurchaseRequest(localOrderId, productType, amount));
		} else {
			onPurchaseFinished(-1012, "BillingService is not supported in this console.", null);
		}
	}

	/**
	 * Enters Get Purchases before going async; if the sequence can't be entered, the
	 * IabException's code goes straight to onPurchaseFinished.
	 */
	private void consumeUnconsumedItems() {
		Logger.debug(LOG_TAG, "launching Consume unconsumed item flow");

		try {
			startGetPurchases();
		} catch (IabException e) {
			Logger.warn(LOG_TAG, e.message + "\nDesc: " + BillingResultCodes.describe(e.response), e);
			onPurchaseFinished(e.response, e.message, null);
			return;
		}

		new AsyncTask<Void, Void, Either<List<Purchase>, IabException>>() {
			@Override
			protected Either<List<Purchase>, IabException> doInBackground(Void... params) {
				try {
					return Either.<List<Purchase>, IabException> left(queryUnconsumedPurchases());
				} catch (IabException e) {
					return Either.<List<Purchase>, IabException> right(e);
				}
			}

			@Override
			protected void onPostExecute(Either<List<Purchase>, IabException> result) {
				deliverPurchases(result);
			}

			protected void deliverPurchases(Either<List<Purchase>, IabException> resultCode) {
				if (resultCode.isLeft()) {
					List<Purchase> purchases = resultCode.getLeft();
					// The sequence is left before the results are handled, so that sendReceipt,
					// reached here or from the dialog, can enter Coin Purchase instead of failing
					// with -1011.
					endGetPurchases();
					// -4 is routed to onError with no purchase, so an empty owned-items list never
					// offers a retry.
					if (purchases == null || purchases.isEmpty()) {
						onPurchaseFinished(-4, "No unconsumed item found.", null);
					} else {
						if (purchases.size() > 1) {
							Logger.warn(LOG_TAG, "There are more than 1 unconsumed items...Processing the first one.");
						}
						// Only the first purchase is handled per call; the rest are left for a
						// later checkOrphanedReceipts.
						Purchase purchase = purchases.get(0);
						resendOrphanedReceipt(purchase);
					}

				} else {
					IabException e = resultCode.getRight();
					Logger.warn(LOG_TAG, e.message + "\nDesc: " + BillingResultCodes.describe(e.response), e);
					onPurchaseFinished(e.response, e.message, null);
					endGetPurchases();
				}
			}
		}.execute();
	}

	/**
	 * Asks the user before resending; with no usable activity the receipt is sent at once without
	 * a prompt. Cancelling reports code 1, which onPurchaseFinished routes to onResultWithRetry
	 * with retryAllowed true because the purchase is passed.
	 */
	private void resendOrphanedReceipt(final Purchase purchase) {
		String title = localize("注文データ再送");

		String message = localize("購入処理が完了していない" + "注文データがあるため、注文データを再送します。");

		String confirm = localize("送信");

		Activity activity = getCurrentActivity();
		if (activity == null || activity.isFinishing()) {
			Logger.error(LOG_TAG, "show resending dialog failed.");
			sendReceipt(purchase);
			return;
		}

		dialogs.postConfirm(activity, title, message, confirm, new ConfirmDialogController.SingleConfirmListener() {
			@Override
			public void onConfirm() {
				Logger.info(LOG_TAG, "Resend orphaned receipt.");
				sendReceipt(purchase);
			}
		},

		new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Logger.info(LOG_TAG, "Cancel resend orphaned receipt.");
				onPurchaseFinished(1, "No unconsumed item found.", purchase);
			}
		});
	}

	/**
	 * Pages through getPurchases and gathers every owned in-app item across pages, pairing entry i
	 * of the data list with entry i of the signature list. Any nonzero response throws with that
	 * code and drops the pages already read.
	 */
	private List<Purchase> queryUnconsumedPurchases() throws IabException {
		ArrayList<Purchase> purchases = new ArrayList<Purchase>();

		String continueToken = null;
		do {
			Logger.debug(LOG_TAG, "Calling getPurchases with continuation token: " + continueToken);
			Bundle ownedItems;
			try {
				ownedItems = billingService.getPurchases(3, appInfo.getPackageName(), "inapp", continueToken);
			} catch (RemoteException e) {
				Logger.warn(LOG_TAG, "Remote error on getPurchases().", e);
				throw new IabException(-1001, "Remote exception while consuming.");
			}

			int response = getResponseCode(ownedItems);
			Logger.debug(LOG_TAG, "Owned items response: " + String.valueOf(response));
			if (response != 0) {
				Logger.warn(LOG_TAG, "getPurchases() failed: " + BillingResultCodes.describe(response));
				throw new IabException(response, "getPurchases() failed.");
			}
			if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
					|| !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				Logger.error(LOG_TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
				throw new IabException(-1002, "Corrupted response received on getPurchases().");
			}

			ArrayList<String> signedDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			for (int i = 0; i < signedDataList.size(); ++i) {
				String signedData = signedDataList.get(i);
				String signature = signatureList.get(i);
				Purchase purchase = Purchase.parse(signedData, signature);
				purchases.add(purchase);
				Logger.debug(LOG_TAG, "Added unconsumed receipt: " + signedData);
			}
			// A null or empty token ends the loop; a nonempty one requests the next page with the
			// same package and type.
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			Logger.debug(LOG_TAG, "Continuation token: " + continueToken);
		} while (!TextUtils.isEmpty(continueToken));
		return purchases;
	}

	/**
	 * Enters the IAB Purchase sequence and builds the buy intent before touching the activity; on
	 * any failure, onPurchaseFinished force-exits the sequence just entered. The intent is
	 * launched with startActivity, not startActivityForResult.
	 */
	private void launchPurchaseFlow(String productId, String devPayload) {
		Logger.debug(LOG_TAG, "launching IAB purchase flow: " + productId + " : " + devPayload);

		Intent intent = null;
		try {
			startIabPurchase();
			intent = createBuyIntent(productId, devPayload);
		} catch (IabException e) {
			Logger.warn(LOG_TAG, e.message + "\nDesc: " + BillingResultCodes.describe(e.response), e);
			onPurchaseFinished(e.response, e.message, null);
			return;
		}


		LogStub.log(orderId, "02:launchingIABActivity");
		Activity activity = getCurrentActivity();
		if (activity == null || activity.isFinishing()) {
			IabException e = new IabException(-1014, "Failed to get current Activity");
			Logger.warn(LOG_TAG, e.message + "\nDesc: " + BillingResultCodes.describe(e.response), e);
			onPurchaseFinished(e.response, e.message, null);
			return;
		}
		activity.startActivity(intent);
	}

	/**
	 * Receives the outcome of the store purchase screen and leaves the IAB Purchase sequence first
	 * so that sendReceipt can enter Coin Purchase. Only RESULT_OK with store response 0 and both
	 * extras present leads to sendReceipt; every other branch ends the flow through
	 * onPurchaseFinished. It returns true on every path and never reads requestCode.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		LogStub.log(orderId, "04:invokeIABGotReceipt");

		endIabPurchase();

		if (data == null) {
			Logger.error(LOG_TAG, "Null data in IAB activity result.");
			LogStub.log(orderId, "04-1:invokeIABGotReceiptFailed", "Null data in IAB result");
			onPurchaseFinished(-1002, "Null data in IAB result", null);
			return true;
		}

		int responseCode = getResponseCode(data);

		// A missing RESPONSE_CODE extra counts as 0, so RESULT_OK without a code is treated as a
		// successful purchase.
		if (resultCode == Activity.RESULT_OK && responseCode == 0) {
			Purchase purchase = Purchase.parse(
				data.getStringExtra("INAPP_PURCHASE_DATA"),
				data.getStringExtra("INAPP_DATA_SIGNATURE"));
			if (purchase == null) {
				Logger.error(LOG_TAG, "BUG: either signedData or signature is null.");
				Logger.debug(LOG_TAG, "Extras: " + data.getExtras().toString());
				LogStub.log(orderId, "04-2:invokeIABGotReceiptFailed", "IAB returned null purchaseData or dataSignature");
				onPurchaseFinished(-1014, "IAB returned null purchaseData or dataSignature", null);
				return true;
			}
			Logger.debug(LOG_TAG, "Successful receiving resultCode from purchase activity.");
			Logger.debug(LOG_TAG, "Signed data: " + purchase.signedData);
			Logger.debug(LOG_TAG, "Signature: " + purchase.signature);
			Logger.debug(LOG_TAG, "Extras: " + data.getExtras());
			LogStub.log(orderId, "04-3:invokeIABGotReceiptSuccess");
			sendReceipt(purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			// Result code was OK, but in-app billing response was not OK.
			String logMsg = "Result code was OK but in-app billing response was not OK: " + BillingResultCodes.describe(responseCode);
			Logger.warn(LOG_TAG, logMsg);
			LogStub.log(orderId, "04-4:invokeIABFailed", logMsg);
			// The store code is passed on unchanged with no purchase: a code of 1 would reach
			// onResultWithRetry and other nonzero codes onErrorWithRetry, both with retryAllowed
			// false.
			onPurchaseFinished(responseCode, "Problem purchashing item.", null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// User canceled the purchase.
			String logMsg = "Purchase canceled - Response: " + BillingResultCodes.describe(responseCode);
			Logger.debug(LOG_TAG, logMsg);
			LogStub.log(orderId, "04-5:invokeIABCanceled", logMsg);
			// If the RESPONSE_CODE extra is absent, this forwards 0, which onPurchaseFinished
			// sends to onResult.
			onPurchaseFinished(responseCode, "Purchase canceled.", null);

		} else {
			// Purchase failed in some way.
			String logMsg = "Purchase failed. Result code: " + Integer.toString(resultCode) +
					". Response: " + BillingResultCodes.describe(responseCode);
			Logger.error(LOG_TAG, logMsg);
			LogStub.log(orderId, "04-6:invokeIABFailed", logMsg);
			// Any other activity result maps to -1006, whatever the store code was.
			onPurchaseFinished(-1006, "Unknown purchase response.", null);
		}
		return true;
	}

	/**
	 * Enters the Coin Purchase sequence and hands the purchase to a new SendReceiptTask; a -1011
	 * refusal is reported with the purchase attached, so the listener gets retryAllowed true.
	 */
	private void sendReceipt(Purchase purchase) {
		Logger.debug(LOG_TAG, "launching Virtual currency purchase flow: " + purchase.signedData + " : " + purchase.signature);

		LogStub.log(orderId, "05:invokeIABSendReceipt");

		try {
			startCoinPurchase();
		} catch (IabException e) {
			Logger.warn(LOG_TAG, e.message + "\nDesc: " + BillingResultCodes.describe(e.response), e);
			onPurchaseFinished(e.response, e.message, purchase);
			return;
		}

		new SendReceiptTask().execute(purchase);
	}

	/**
	 * Posts one receipt to the server off the main thread, consumes it on the store when the
	 * server accepts it, and turns the outcome into a PurchaseResult. A progress dialog is shown
	 * from onPreExecute until deliverResult. As an inner class it reads the outer session, orderId
	 * and billingService directly.
	 */
	public class SendReceiptTask extends AsyncTask<Purchase, Integer, PurchaseResult> {
		private Activity activity;
		private ProgressDialog progressDialog;

		/**
		 * Kept from doInBackground so that deliverResult and the retry prompt know which receipt
		 * to report or resend.
		 */
		private Purchase purchase;

		@Override
		protected PurchaseResult doInBackground(Purchase... params) {
			return sendPurchaseData(params);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		@Override
		protected void onPostExecute(PurchaseResult result) {
			deliverResult(result);
		}

		@Override
		protected void onPreExecute() {
			Logger.debug(LOG_TAG, "sending purchase data...");

			LogStub.log(orderId, "06:sendIABReceipt");

			showProgressDialog();
		}

		/**
		 * Builds the signed body, POSTs it, requires status 200 with a body, parses the JSON and
		 * branches on its "status" field. Every network, HTTP or parse failure maps to -1008,
		 * which deliverResult turns into a retry prompt. The progress numbers are only logged by
		 * updateProgress.
		 */
		protected PurchaseResult sendPurchaseData(Purchase... args) {
			purchase = args[0];
			publishProgress(0);
			String postBody = buildRequestBody(purchase);
			Logger.debug(LOG_TAG, "Http request body is " + postBody);
			publishProgress(10);

			HttpResponse response = null;
			try {
				LogStub.log(orderId, "06-1:sendIABReceipt", purchase.signedData);
				response = postToServer(postBody);
				LogStub.log(orderId, "06-2:sendIABReceiptDone");
				publishProgress(50);
			} catch (IOException ex) {
				Logger.warn(LOG_TAG, "doSendRequest error", ex);
				LogStub.log(orderId, "06-4:sendIABReceiptFailed");
				return PurchaseResult.create(-1008, "Network error on doSendRequest()");
			}
			if (null == response) {
				LogStub.log(orderId, "06-0:sendIABReceiptFailed");
				return PurchaseResult.create(-1008, "can't access endpoint url");
			}

			// A non-200 status or a null body counts as a failure even when the server answered;
			// the headers are joined one per line for the error log.
			if (null == response.getBody() || response.getStatusCode() != 200) {
				StringBuffer headerBuffer = new StringBuffer();
				Map<String, String> headers = response.getHeaders();
				if (null != headers) {
					for (String key : headers.keySet()) {
						headerBuffer.append(key).append(":").append(headers.get(key)).append("\n");
					}
				}
				Logger.error(LOG_TAG, "sendPurchseRequest network error:\n" + response.getStatusLine() + "\n" + headerBuffer);
				LogStub.log(orderId, "06-5:sendIABReceiptFailed", response.getStatusLine());

				return PurchaseResult.create(-1008, "Bad response on sendPurchaseRequest()");
			}

			Logger.debug(LOG_TAG, "sendPurchseRequest networking is ok.");

			String responseString = response.getBody();
			Logger.debug(LOG_TAG, "Http response is " + responseString);

			publishProgress(60);

			JSONObject json;
			try {
				json = new JSONObject(responseString);
			} catch (JSONException e) {
				Logger.error(LOG_TAG, "Http response is not right json:" + responseString);
				LogStub.log(orderId, "06-7:sendIABReceiptFailed");
				return PurchaseResult.create(-1008, "Response json error");
			}

			// A missing or non-numeric status defaults to 500, which falls into the default
			// branch.
			int status = json.optInt("status", 500);
			switch (status) {
				// Status 0 means the server accepted the receipt; consuming then picks -1 if it
				// worked and 0 if not, and both reach the listener's onResult.
				case 0: {
					Logger.info(LOG_TAG, "This purchase data was processed successfully.");
					LogStub.log(orderId, "06-8:sendIABReceiptSuccess");
					onReceiptProcessed();

					publishProgress(70);
					PurchaseResult result;
					if (consumeWithRetry(purchase)) {
						LogStub.log(orderId, "06-9:sendIABReceiptSuccessConsumedSuccessfully", String.valueOf(status));

						// 正常にpurchase成功した場合
						result = PurchaseResult.create(-1, "Complete success.");
					} else {
						LogStub.log(orderId, "06-10:sendIABReceiptSuccessConsummingFailed", String.valueOf(status));

						result = PurchaseResult.create(0, "Success.");
					}
					publishProgress(90);
					return result;
				}
					
				// Status 200 means the server had already processed it; the code is -3 if consumed
				// and -2 if not, and onPurchaseFinished sends both to onError.
				case 200: {
					Logger.info(LOG_TAG, "This purchase data was already processed.");
					LogStub.log(orderId, "06-13:sendIABReceiptAlreadyProcessed", String.valueOf(status));

					publishProgress(70);
					PurchaseResult result;
					if (consumeWithRetry(purchase)) {
						LogStub.log(orderId, "06-14:sendIABReceiptAlreadyProcessedConsumedSuccessfully", String.valueOf(status));
						// 既にpurchase済みの場合
						result = PurchaseResult.create(-3, "Complete success(Already processed).");
					} else {						
						LogStub.log(orderId, "06-15:sendIABReceiptAlreadyProcessedConsummingFailed", String.valueOf(status));
						// 既にpurchase済みの場合
						result = PurchaseResult.create(-2, "Success(Already processed).");
					}
					publishProgress(90);
					return result;
				}
				// Status 100 returns -1009 without consuming, so the item stays owned and can come
				// back through checkOrphanedReceipts.
				case 100:
					Logger.error(LOG_TAG, "This purchase request was failed(" + status + "):" + purchase.signedData);

					LogStub.log(orderId, "06-11:sendIABReceiptFailed", String.valueOf(status));

					return PurchaseResult.create(-1009, "Internal server error");
				// Statuses 103 and 104 consume the item before returning and ignore whether
				// consuming worked.
				case 103:
					Logger.error(LOG_TAG, "This purchase signature was invalid(" + status + "):" + purchase.signedData);

					LogStub.log(orderId, "06-12:sendIABReceiptFailed", String.valueOf(status));

					Logger.error(LOG_TAG, "Illegal data was removed.");
					consumeWithRetry(purchase);
					return PurchaseResult.create(-1010, "Signature error");
				case 104:
					Logger.error(LOG_TAG, "Unknown purchase api response(" + status + "):" + json.toString());
					LogStub.log(orderId, "06-16:sendIABReceiptFailed", String.valueOf(status));

					Logger.error(LOG_TAG, "Illegal data was removed.");
					consumeWithRetry(purchase);
					return PurchaseResult.create(BillingResultCodes.mapServerError(status), "Invalid JWT sign");
				// Other statuses are mapped by BillingResultCodes.mapServerError and leave the
				// item unconsumed.
				default:
					Logger.error(LOG_TAG, "Unknown purchase api response(" + status + "):" + json.toString());

					LogStub.log(orderId, "06-16:sendIABReceiptFailed", String.valueOf(status));

					return PurchaseResult.create(BillingResultCodes.mapServerError(status), "Server error");
			}
		}

		/**
		 * Runs on the main thread for each publishProgress; if the current activity is not the one
		 * that holds the dialog, for example after the activity was replaced, the dialog is
		 * rebuilt on the current one.
		 */
		protected void updateProgress(Integer... values) {
			Logger.verbose(LOG_TAG, "PurchaseTask progress:" + values[0]);

			if (getCurrentActivity() != activity) {
				showProgressDialog();
			}
		}

		/**
		 * The loop bound is 1, so consumePurchase is tried once: true means the store returned 0,
		 * and false means it threw and the failure was only logged.
		 */
		private boolean consumeWithRetry(Purchase purchase) {
			for (int i = 0; i < 1; i++) {
				try {
					consumePurchase(purchase);
					return true;
				} catch (IabException e) {
					Logger.warn(LOG_TAG, i + ": " + e.message, e);
				}
			}
			return false;
		}

		/**
		 * Calls the store's consumePurchase with the purchase token; a nonzero store code is
		 * thrown with that code and a RemoteException as -1001.
		 */
		private void consumePurchase(Purchase purchase) throws IabException {
			String itemInfo = purchase.productId + "(" + purchase.purchaseToken + ")";
			try {
				Logger.debug(LOG_TAG, "Consuming " + itemInfo);
				
				LogStub.log(orderId, "07:invokeIABConsuming", purchase.purchaseToken);
				final String purchaseToken = purchase.purchaseToken;
				int response = billingService.consumePurchase(3, appInfo.getPackageName(), purchaseToken);
				if (response != 0) {
					Logger.error(LOG_TAG, "Error consuming " + itemInfo + ". " + BillingResultCodes.describe(response));
					
					LogStub.log(orderId, "07-2:invokeIABConsumingFailed");

					throw new IabException(response, "Error consuming " + itemInfo);
				}
				Logger.debug(LOG_TAG, "Successfully consumed " + itemInfo);
				
				LogStub.log(orderId, "07-1:invokeIABConsumingSuccess");

			} catch (RemoteException e) {
				Logger.warn(LOG_TAG, "Remote error on consuming " + itemInfo, e);
				
				LogStub.log(orderId, "07-3:invokeIABConsumingFailed", e.getMessage());

				throw new IabException(-1001, "Remote exception while consuming.");
			}
		}

		/**
		 * Fields come from the session and the purchase, and signRequest turns the JSON into the
		 * string that is actually posted. A JSONException from put is only logged, and the partly
		 * filled object is still signed.
		 */
		private String buildRequestBody(Purchase purchase) {
			String appId = session.getClientId();
			String userId = session.getUserId();

			JSONObject json = new JSONObject();
			try {
				json.put("method", "google_checkout_v3");
				json.put("app_id", appId);
				json.put("user_id", userId);
				json.put("signed_data", purchase.signedData);
				json.put("signature", purchase.signature);
				json.put("sdk_version", UserAgentConfig.getInstance().getVersion());
				json.put("sdk_type", "ralnevan-shellapp-sdk-android");
				json.put("type", "4");
			} catch (JSONException e) {
				Logger.warn(LOG_TAG, "json serialize error:", e);
			}

			return RalnevanUtils.signRequest(ralnevanContext, session, json);
		}

		/**
		 * Returns null when the session has no purchase endpoint, which sendPurchaseData maps to
		 * -1008. Connect and read timeouts are 10 seconds each; onRequestPrepared gets the
		 * endpoint host just before execution.
		 */
		private HttpResponse postToServer(String postBody) throws IOException {
			String endpoint = session.getServerConfig().getCurrencyPurchase();
			if (null == endpoint) {
				Logger.error(LOG_TAG, "Failed to get IAP API endpoint URL");
				return null;
			}

			HttpServiceBuilder httpBuilder = new HttpServiceBuilder();
			httpBuilder.setUrl(endpoint);
			httpBuilder.setConnectionTimeout(10000);
			httpBuilder.setReadTimeout(10000);
			HttpRequest request = new HttpRequest();
			request.setMethod("POST");
			request.setHeader("Content-Type", "application/json; charset=utf-8");
			request.setBody(postBody);
			String host = Uri.parse(endpoint).getHost();
			onRequestPrepared(host, request);
			return httpBuilder.execute(request);
		}

		/**
		 * Dismisses any earlier dialog first so this task has at most one open; with no usable
		 * activity, both progressDialog and activity stay null.
		 */
		private void showProgressDialog() {
			dismissProgressDialog();

			Activity a = getCurrentActivity();
			if (a == null || a.isFinishing()) {
				return;
			}
			this.activity = a;
			progressDialog = new ProgressDialog(a);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(localize("購入データを\n" + "送信中です..."));
			// Not cancelable, so the user can't close the dialog while the request runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		private void dismissProgressDialog() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				activity = null;
			}
		}

		/**
		 * Leaves Coin Purchase before acting so that a retry's sendReceipt can enter it again.
		 * Only -1008 prompts a retry; every other code finishes the flow with the purchase
		 * attached.
		 */
		protected void deliverResult(PurchaseResult result) {
			dismissProgressDialog();

			endCoinPurchase();
			
			if (result.responseCode == -1008) {
				retrySendReceipt(purchase, result);
			} else {
				onPurchaseFinished(result.responseCode, result.message, purchase);
			}
		}

	    /**
	     * Offers to resend after a -1008. Retry calls sendReceipt, which starts a new task and
	     * sequence. Cancel, or having no activity to show the dialog, reports the stored -1008
	     * with the purchase, so the listener gets onErrorWithRetry with retryAllowed true.
	     */
	    private void retrySendReceipt(final Purchase p, final PurchaseResult result) {
			LogStub.log(orderId, "08:invokeIABSendReceiptRetry");
			
	        ConfirmDialogController.DualConfirmListener listener = new ConfirmDialogController.DualConfirmListener() {
				@Override
	        	public void onConfirm() {
					Logger.debug(LOG_TAG, "re-launching coin purchase flow.");
					
					LogStub.log(orderId, "08-1:invokeIABSendReceiptRetryGo");

					sendReceipt(purchase);
	        	}

				@Override
				public void onCancel() {
					LogStub.log(orderId, "08-2:invokeIABSendReceiptRetryUserCanceled");

					onPurchaseFinished(result.responseCode, result.message, p);
				}
	        };

	        String title = localize("ネットワークエラー");
	        String msg = localize("購入データが送信\n"
	                        + "できませんでした。\n\n"
	                        + "ネットワーク接続を確認して\n"
	                        + "再試行してください。");

	        String bottom = localize("再試行");
	        String mid = localize("キャンセル");
	        Activity activity = getCurrentActivity();
	        if (null == activity || activity.isFinishing()) {
	        	Logger.warn(LOG_TAG, "could not show retry-confirmation-dialog.");
	        	onPurchaseFinished(result.responseCode, result.message, p);
	        	return;
	        }
	        dialogs.showDualConfirm(activity, title, msg, bottom, mid, listener);
	    }

	    private void onRequestPrepared(String host, HttpRequest request) {
	    }

	}

	/**
	 * Result holder passed from doInBackground to deliverResult.
	 */
	public static class PurchaseResult {
		public int responseCode;
		public String message;

		public static PurchaseResult create(int responseCode, String message) {
			PurchaseResult result = new PurchaseResult();
			result.responseCode = responseCode;
			result.message = message;
			return result;
		}
	}

	/**
	 * Single exit for every flow, routed by code: -4, -3 and -2 go to onError; -1 and 0 to
	 * onResult; 1 to onResultWithRetry; any other code to onErrorWithRetry. retryAllowed is true
	 * only when a purchase is passed, so -1009 with a purchase becomes onErrorWithRetry(-1009,
	 * ..., true).
	 */
	public void onPurchaseFinished(int resultCode, String message, Purchase purchase) {
		// The listener is copied to a local before anything else, because the field is cleared at
		// the end.
		PurchaseListener callbackListener = listener;

		Logger.debug(LOG_TAG, "onPurchaseFinished: " + resultCode + ", " + message + ", " + purchase);
		
		LogStub.log(orderId, "09:IABFinished", resultCode + ", " + message + ", " + purchase);

		// With no listener the method returns before cleanup, so the collaborators and the
		// sequence flag stay as they were.
		if (null == callbackListener) {
			Logger.warn(LOG_TAG, "onPurchaseFinished callback listener is null.");
			return;
		}
		boolean canRetry = (purchase != null);
		switch (resultCode) {
			case -4:
			case -3:
			case -2:
				callbackListener.onError(resultCode, message);
				break;
			case -1:
			case 0:
				callbackListener.onResult(resultCode, message);
				break;
			case 1:
				callbackListener.onResultWithRetry(resultCode, message, canRetry);
				break;
			default:
				callbackListener.onErrorWithRetry(resultCode, message, canRetry);
				break;
		}

		// cleanup
		activityProvider = null;
		// Clearing the per-flow references and the sequence lets the next public call pass
		// isBillingAvailable.
		session = null;
		listener = null;
		forceExitSequence();
	}
	
	/**
	 * True only when the service is bound, in-app billing is supported and no sequence is running;
	 * each failing condition is logged separately.
	 */
	private boolean isBillingAvailable() {
		if (billingService == null) {
			Logger.warn(LOG_TAG, "not binded to billing service.");
		}
		if (!billingSupported) {
			Logger.warn(LOG_TAG, "cannot purchase in the device.");
		}
		if (sequenceInProgress) {
			Logger.warn(LOG_TAG, "Can't start purchase sequence because " + sequenceName + " is in progress.");
		}
		return billingService != null && billingSupported && !sequenceInProgress;
	}

	/**
	 * Builds the developer payload JSON: the first argument is stored under "key" and the third
	 * under "unitPrice".
	 */
	private String buildPurchaseRequest(String productId, String devPayload,String unitPrice) {
		JSONObject json = new JSONObject();
		try {
			json.put("key", productId);
			json.put("unitPrice", unitPrice);
		} catch (JSONException e) {
			Logger.warn(LOG_TAG, "json serialize error:", e);
		}
		return json.toString();
	}

	/**
	 * Requests a buy intent from the store with API version 3. It wraps the returned BUY_INTENT
	 * PendingIntent and the local order id in an explicit intent for GoogleInAppBillingV3Activity.
	 * A nonzero store code is thrown as is and a RemoteException as -1001.
	 */
	private Intent createBuyIntent(String skuId, String extraData) throws IabException {

		Bundle buyIntentBundle;
		try {
			buyIntentBundle = billingService.getBuyIntent(3,
				appInfo.getPackageName(),
				skuId,
				"inapp",
				extraData);
		} catch (RemoteException e) {
			Logger.warn(LOG_TAG, "RemoteException while launching purchase flow", e);
			throw new IabException(-1001, "Remote exception while starting purchase flow");
		}

		int response = getResponseCode(buyIntentBundle);
		if (response != 0) {
			Logger.error(LOG_TAG, "Unable to buy item, Error response: " + BillingResultCodes.describe(response));
			throw new IabException(response, "Unable to buy item");
		}

		Intent intent = new Intent(context, GoogleInAppBillingV3Activity.class);
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		intent.putExtra("BUY_INTENT", pendingIntent);
		intent.putExtra("mbgaOrderId", this.orderId);

		Logger.debug(LOG_TAG, "Launching buy activity for " + skuId + ".");
		return intent;
	}

	/**
	 * Each start/end pair wraps one named sequence; an end call with a name that doesn't match
	 * only logs a warning and still clears the sequence.
	 */
	private void startGetProductDetails() throws IabException {
		startSequence("Get Product Details");
	}

	private void endGetProductDetails() {
		endSequence("Get Product Details");
	}

	private void startIabPurchase() throws IabException {
		startSequence("IAB Purchase");
	}

	private void endIabPurchase() {
		endSequence("IAB Purchase");
	}

	private void startCoinPurchase() throws IabException {
		startSequence("Coin Purchase");
	}

	private void endCoinPurchase() {
		endSequence("Coin Purchase");
	}

	private void startGetPurchases() throws IabException {
		startSequence("Get Purchases");
	}

	private void endGetPurchases() {
		endSequence("Get Purchases");
	}


	/**
	 * Refuses with -1011 while any sequence is running, and logs both the requested name and the
	 * running one.
	 */
	private void startSequence(String expectedSequenceName) throws IabException {
		if (sequenceInProgress) {
			Logger.error(LOG_TAG, "Can't start " + expectedSequenceName + " sequence because " + sequenceName + " is in progress.");
			throw new IabException(-1011, "Cannot enter into " + expectedSequenceName + " sequence.");
		}

		sequenceName = expectedSequenceName;
		sequenceInProgress = true;
		Logger.debug(LOG_TAG, "Starting " + sequenceName + " sequence.");
	}

	/**
	 * Clears whatever sequence is active without a name check; onPurchaseFinished uses it so every
	 * flow ends unlocked.
	 */
	private void forceExitSequence() {
		if (sequenceInProgress) {
			Logger.warn(LOG_TAG, "Force exit from " + sequenceName + " sequence.");
		}
		endSequence(null);
	}

	/**
	 * Always clears the flag, even on a name mismatch, so an end call from one flow also ends
	 * whatever sequence is current. The name is reset to the text "null", not to a null reference.
	 */
	private void endSequence(String expectedSequenceName) {
		if (expectedSequenceName == null) {
			Logger.debug(LOG_TAG, "Exit from any sequence.");
		} else {
			Logger.debug(LOG_TAG, "Exit from " + expectedSequenceName + ".");
			if (!expectedSequenceName.equals(sequenceName)) {
				Logger.warn(LOG_TAG, "In unexpected operation.  Expected:" + expectedSequenceName + ", Now:"
						+ sequenceName);
			}
		}
		sequenceName = "null";
		sequenceInProgress = false;
	}

	/**
	 * A missing RESPONSE_CODE reads as 0, and a Long is narrowed to int. Any other type throws an
	 * unchecked RuntimeException that the catch blocks in this class do not handle.
	 */
	private int getResponseCode(Bundle data) {
		Object obj = data.get("RESPONSE_CODE");
		if (obj == null) {
			Logger.debug(LOG_TAG, "Bundle with null response code, assuming OK (known issue)");
			return 0;
		} else if (obj instanceof Integer) {
			return ((Integer) obj).intValue();
		} else if (obj instanceof Long) {
			return (int) ((Long) obj).longValue();
		} else {
			Logger.error(LOG_TAG, "Unexpected type for bundle response code.");
			Logger.error(LOG_TAG, obj.getClass().getName());
			throw new RuntimeException("Unexpected type for bundle response code: " + obj.getClass().getName());
		}
	}

	/**
	 * Same rules as the Bundle overload, applied to the intent's extras; the only caller checks
	 * the intent for null first.
	 */
	private int getResponseCode(Intent data) {
		Object obj = data.getExtras().get("RESPONSE_CODE");
		if (obj == null) {
			Logger.error(LOG_TAG, "Intent with no response code, assuming OK (known issue)");
			return 0;
		} else if (obj instanceof Integer) {
			return ((Integer) obj).intValue();
		} else if (obj instanceof Long) {
			return (int) ((Long) obj).longValue();
		} else {
			Logger.error(LOG_TAG, "Unexpected type for intent response code.");
			Logger.error(LOG_TAG, obj.getClass().getName());
			throw new RuntimeException("Unexpected type for intent response code: " + obj.getClass().getName());
		}
	}

	/**
	 * Returns null once onPurchaseFinished has cleared the provider, so later callers take their
	 * no-activity branch.
	 */
	private Activity getCurrentActivity() {
		if (activityProvider != null) {
			return activityProvider.getActivity();
		} else {
			return null;
		}
	}

    private ServiceConnection serviceConnection;

	/**
	 * Does nothing when no connection is held; billingService is reset only by
	 * onServiceDisconnected, never here.
	 */
	public void unbindBillingService(Context activityOrAppContext) {
		if (serviceConnection != null) {
			Logger.info(LOG_TAG, "Unregistering Google IAB services.");
			activityOrAppContext.unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	
	/**
	 * Binds explicitly to the Play Store package with the v3 billing action; billingService and
	 * billingSupported are set later, asynchronously, in onServiceConnected. An earlier connection
	 * that is still held only triggers an error log before it is replaced.
	 */
	public void bindBillingService(Context activityOrAppContext) {
		Logger.info(LOG_TAG, "Registering Google IAB services.");
		Logger.debug(LOG_TAG, "GoogleInAppBillingV3Controller.bindBillingService()");
		if (serviceConnection != null) {
			Logger.error(LOG_TAG, "Billing serviceConnection instance is still alive!");
		}
		serviceConnection = createServiceConnection(activityOrAppContext);
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		activityOrAppContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private ServiceConnection createServiceConnection(final Context context) {
		return new ServiceConnection() {			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Logger.debug(LOG_TAG, "Billing service connected.");
				// The proxy is stored before the support check, so billingService is non-null even
				// when billingSupported ends up false.
				billingService = IInAppBillingService.Stub.asInterface(service);
				String packageName = context.getPackageName();
				try {
					int response = billingService.isBillingSupported(3, packageName, "inapp");
					if (response == 0) {
						Logger.info(LOG_TAG, "Google in-app billing(v3) is supported.");
						billingSupported = true;
					} else {
						Logger.warn(LOG_TAG, "Google in-app billing(v3) is not supported in this terminal.");
						billingSupported = false;
					}
				} catch (RemoteException e) {
					Logger.error(LOG_TAG, "Cannot start checkBillingSupported.");
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.debug(LOG_TAG, "Billing service disconnected.");
				billingService = null;
			}
		};
	}
	
    /**
     * Parsed view of one store receipt: signedData and signature are the raw strings posted to the
     * server, and the other fields are read from the JSON in signedData.
     */
    public static class Purchase {
    	public String orderId;
    	public String packageName;
    	public String productId;
    	public long purchaseTime;
    	public int purchaseState;
    	public String developerPayload;
    	public String purchaseToken;
    	
    	public String signedData = null;
    	public String signature = null;
    	
    	/**
    	 * Returns null when either string is null, the JSON is malformed or a required key is
    	 * missing; only orderId is optional and falls back to dummyOrderId. Any other Throwable is
    	 * logged, and the purchase is returned with whatever fields were already set.
    	 */
    	public static Purchase parse(String signedData, String signature) {
    		if (signedData == null || signature == null) {
    			Logger.warn(LOG_TAG,  "Invalid receipt data found.");
    			return null;
    		}
    		Purchase purchase = new Purchase();
    		purchase.signedData = signedData;
    		purchase.signature = signature;
			try {
				JSONObject json = new JSONObject(purchase.signedData);
		        purchase.orderId = json.optString("orderId", dummyOrderId);
		        purchase.packageName = json.getString("packageName");
		        purchase.productId = json.getString("productId");
		        purchase.purchaseTime = json.getLong("purchaseTime");
				purchase.purchaseState = json.getInt("purchaseState");
		        purchase.developerPayload = json.getString("developerPayload");
		        purchase.purchaseToken = json.getString("purchaseToken");
			} catch (JSONException e) {
				Logger.warn(LOG_TAG, "Invalid receipt data found.", e);
				Logger.error(LOG_TAG, "SignedData :" + (signedData == null ? "null" : signedData));
				Logger.error(LOG_TAG, "Signature  :" + (signature == null ? "null" : signature));
				return null;
			} catch (Throwable e) {
				Logger.warn(LOG_TAG, "Unknown error.", e);
			} 
			
			return purchase;
    	}
	}
    
	/**
	 * Result sink for purchase and orphaned-receipt flows; each onPurchaseFinished call invokes
	 * one of these methods, chosen by result code.
	 */
	public static interface PurchaseListener {
		public void onResult(int resultCode, String message);

		public void onError(int resultCode, String message);

		public void onErrorWithRetry(int resultCode, String message, boolean retryAllowed);

		public void onResultWithRetry(int resultCode, String message, boolean retryAllowed);
	}

	public static interface ProductDetailsListener {
		public void onSuccess(List<SkuDetails> details);

		public void onError(int resultCode, String message);
	}

	/**
	 * Inner class built from one DETAILS_LIST entry; absent keys become empty strings, and only
	 * the product id has a getter.
	 */
	public class SkuDetails {
		private String productId;
		private String price;
		private String priceAmountMicros;
		private String priceCurrencyCode;
		private String title;
		private String description;

		public SkuDetails(String json) throws JSONException {
			JSONObject obj = new JSONObject(json);
			this.productId = obj.optString("productId", "");
			this.price = obj.optString("price", "");
			this.priceAmountMicros = obj.optString("price_amount_micros", "");
			this.priceCurrencyCode = obj.optString("price_currency_code", "");
			this.title = obj.optString("title", "");
			this.description = obj.optString("description", "");
		}

		public String getProductId() {
			return productId;
		}
	}

	/**
	 * Queried each time a dialog or launch needs an activity, so the result can change during one
	 * flow; null makes callers skip the UI or fall back.
	 */
	public static interface ActivityProvider {
		public Activity getActivity();
	}

	/**
	 * Carries a store or local result code; every catch site in this class reads the public
	 * response and message fields.
	 */
	public class IabException extends Exception {
		private static final long serialVersionUID = 5124269356870952682L;
		public int response;
		public String message;

		public IabException(int response, String message) {
			this.response = response;
			this.message = message;
		}
	}

	/**
	 * Returns the text unchanged; every dialog and progress string passes through it.
	 */
	private String localize(String text) {
		return text;
	}

	/**
	 * Invoked on the background thread right after a status-0 response, before the item is
	 * consumed.
	 */
	private void onReceiptProcessed() {
	}

}

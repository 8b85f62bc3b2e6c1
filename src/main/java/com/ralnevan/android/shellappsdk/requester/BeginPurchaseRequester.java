/*
 * Starts a purchase by POSTing a signed token to the server's begin-purchase endpoint and
 * reporting the parsed JSON reply. BeginPurchaseRequest builds a JSON object from the session's
 * user id and the product key and signs it with RalnevanUtils.signRequest when it is constructed.
 * beginPurchase sends that token as the body with Content-Type application/jwt. The reply's status
 * picks the callback: zero goes to onSuccess, nonzero goes to onFailure with the same response
 * type, and unparsable JSON or transport errors go to onError.
 */
package com.ralnevan.android.shellappsdk.requester;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import jp.obtarel.android.http.HttpClient;
import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.HttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BeginPurchase APIの実行
 */
public class BeginPurchaseRequester {
    /**
     * BeginPurchaseRequester のリクエスト結果を受け取るリスナ
     */
	public static interface BeginPurchaseListener {
	    /**
	     * 購入開始に成功した際に呼ばれる
	     * @param response
	     */
		public void onSuccess(BeginPurchaseResponse response);

		/**
		 * 購入開始に失敗した際に呼ばれる
		 * @param response
		 */
		public void onFailure(BeginPurchaseResponse response);

		/**
		 * その他の要因で購入開始に失敗した際に呼ばれる
		 * @param reason
		 */
		public void onError(Throwable reason);
	}

	public static class BeginPurchaseRequest {
	    /**
	     * 購入開始APIに送信するトークン
	     */
		String token;

		/**
		 * BeginPurchaseリクエスト生成
		 * @param context
         * @param session
		 * @param productID
		 * @throws JSONException
		 */
		public BeginPurchaseRequest(RalnevanContext context, RalnevanSession session, String productID) throws JSONException, IllegalStateException {
			// Create JSON string.
			JSONObject json = new JSONObject();
			String sessionUserId = session.getUserId();
			// Fails before anything is signed, so a request cannot be created for a session
			// without a user id.
			if (sessionUserId == null) {
				throw new IllegalStateException("userId is not set");
			}
			// The id is sent as a JSON number, so "123" becomes 123. A non-numeric id such as
			// "abc" makes Long.valueOf throw NumberFormatException from this constructor.
			json.put("user_id", Long.valueOf(sessionUserId));
			json.put("key", productID);
			json.put("type", "4");
			// Create JWT string.
			this.token = RalnevanUtils.signRequest(context, session, json);
		}

		/**
		 * トークンを取得
		 * @return 購入開始APIに送信するトークン
		 */
		public String getToken() {
			return token;
		}
	}

	public static class BeginPurchaseResponse {
		private int status;
		private String message;
		private String productId;
		private String orderId;
		private String unitPrice;

		/**
		 * getInt makes status mandatory, and a missing status throws JSONException, while a
		 * missing message becomes an empty string. The three order fields are read only when
		 * status is 0 and are then mandatory. For example, {"status":3} parses with null product,
		 * order and price, but {"status":0} without order_id throws.
		 */
		private BeginPurchaseResponse(JSONObject response) throws JSONException {
			status = response.getInt("status");
			message = response.optString("message");
			if (!isError()) {
				productId = response.getString("product_id");
				orderId = response.getString("order_id");
				unitPrice = response.getString("unit_price");
			}
		}

		public boolean isError() {
			// Every nonzero status, negative ones included, counts as an error.
			return status != 0;
		}

		public int getStatus() {
			return status;
		}
		public String getMessage() {
			return message;
		}
		public String getProductId() {
			return productId;
		}
		public String getOrderId() {
			return orderId;
		}
		public String getUnitPrice() {
			return unitPrice;
		}

		public static BeginPurchaseResponse parse(String data) throws JSONException {
			JSONObject response = new JSONObject(data);
			return new BeginPurchaseResponse(response);
		}
	}

	private RalnevanSession session;

	public BeginPurchaseRequester(RalnevanContext context, RalnevanSession session) {
		this.session = session;
	}

	/**
	 * 購入開始を行う。
	 */
	public void beginPurchase(BeginPurchaseRequest request, final BeginPurchaseListener listener) {

		// The token was already signed when the request object was built, so no signing happens
		// here.
		final String data = request.getToken();

		String url = this.session.getServerConfig().getCurrencyBeginPurchase();

		HttpClient client = new HttpClient();
		client.setContext(null);
		client.setUrl(url);

		HttpRequest req = new HttpRequest();
		req.setMethod("POST");
		req.setHeader("Content-Type", "application/jwt");
		req.setBody(data);

		Logger.verbose("BeginPurchaseRequester", "requesting: " + url);
		// Callbacks are split three ways: a parsed reply with nonzero status goes to onFailure, a
		// reply that is not valid JSON goes to onError, and a failed HTTP call also goes to
		// onError.
		client.execute(req, new HttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				Logger.verbose("BeginPurchaseRequester", "received: " + response);
				try {
					BeginPurchaseResponse purchaseResponse = BeginPurchaseResponse.parse(response);
					if (purchaseResponse.isError()) {
						listener.onFailure(purchaseResponse);
					}
					else {
						listener.onSuccess(purchaseResponse);
					}

				} catch (JSONException e) {
					listener.onError(e);
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				super.onFailure(e, response);
				Logger.verbose("BeginPurchaseRequester", "received error: " + e);
				listener.onError(e);
			}

		});
	}
}

/*
 * Wraps an in-app billing service in a small state machine whose state field is the only gate on
 * what callers may do. initialize sends a support check, and the inner observer's callback moves
 * the state from STATE_INVALID to STATE_STANDBY or STATE_UNSUPPORTED. From standby, request or
 * restore posts work, and the observer's callbacks collect item IDs and mark completion.
 * getPurchasedItems then drains the collected IDs and returns the state to standby.
 */
package com.Library.AndroidFramework;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.Library.AndroidFramework.purchase.BillingService;
import com.Library.AndroidFramework.purchase.Consts;
import com.Library.AndroidFramework.purchase.PurchaseObserver;
import com.Library.AndroidFramework.purchase.ResponseHandler;
import com.Library.AndroidFramework.purchase.Security;

import java.util.ArrayList;

/**
 * ローカルアプリケーション内決済管理クラス
 */
final public class InAppPurchaser
{
	/**
	 * 状態コード：サポート外
	 */
	public static final int STATE_UNSUPPORTED = 0;

	/**
	 * 状態コード：待機状態
	 */
	public static final int STATE_STANDBY = 1;

	/**
	 * 状態コード：決済問い合わせ中
	 */
	public static final int STATE_POSTED_REQUEST = 2;

	/**
	 * 状態コード：決済情報復元中
	 */
	public static final int STATE_POSTED_RESTORE = 3;

	/**
	 * 状態コード：決済完了
	 */
	public static final int STATE_COMPLETE_REQUEST = 4;

	/**
	 * 状態コード：決済情報復元完了
	 */
	public static final int STATE_COMPLETE_RESTORE = 5;

	/**
	 * 状態コード：無効
	 */
	public static final int STATE_INVALID = -1;

	/**
	 * 状態コード
	 */
	private int state = STATE_INVALID;

	/**
	 * 購入済み商品
	 */
	private ArrayList<String> purchasedItems = new ArrayList<>();

	/**
	 * 払い戻し商品
	 */
	private ArrayList<String> refundItems = new ArrayList<>();

	/**
	 * ハンドラー
	 */
	private Handler handler;

	/**
	 * 監視オブジェクト
	 */
	private PurchaseObserver observer;

	/**
	 * ビリングサービス
	 */
	private BillingService service;

	/**
	 * 初期化
	 * @param fw フレームワーク
	 * @param publicKey ライセンスキー
	 * @return 課金サポート確認要求の成否
	 */
	public boolean initialize(AndroidFramework fw, String publicKey)
	{
		// The key is written to a field on the Security class, not on this instance, so it is
		// shared by every purchaser.
		Security.base64EncodedPublicKey = publicKey;
		handler = fw.getHandler();
		// The observer is given this purchaser and writes its state and lists directly from its
		// callbacks.
		observer = new PurchaseObserverEx(fw.getActivity(), handler, this);
		service = new BillingService();
		service.setContext(fw.getActivity().getApplicationContext());
		// Registration comes before the support check is sent, so the observer is in place for its
		// answer.
		ResponseHandler.register(observer);
		// The result only tells whether the check was sent; state stays STATE_INVALID until
		// onBillingSupported runs.
		return service.checkBillingSupported("inapp");
	}

	/**
	 * 解放
	 */
	public void dispose()
	{
		// service is null if initialize never ran, so nothing is unregistered in that case.
		if (service != null)
		{
			ResponseHandler.unregister(observer);
			service.unbind();
		}
	}

	/**
	 * [GET]状態を返却する
	 * @return 状態コード
	 */
	public int getState()
	{
		return state;
	}

	/**
	 * [GET]サポート可能か？
	 * @return 成否
	 */
	public boolean isSupported()
	{
		// STATE_INVALID (-1) and STATE_UNSUPPORTED (0) give false; busy and complete states give
		// true.
		return state > 0;
	}

	/**
	 * [SET]リクエスト
	 * @param itemID 商品ID
	 * @return 成否
	 */
	public boolean request(String itemID)
	{
		boolean Result = false;
		// Only one operation runs at a time; after completion, getPurchasedItems must be called to
		// return to standby.
		if ((state == STATE_STANDBY) && (itemID != null) && (itemID.length() > 0))
		{
			state = STATE_POSTED_REQUEST;
			Result = service.requestPurchase(itemID, "inapp", null);
			// A failed send still ends in a complete state, so the caller's next getPurchasedItems
			// returns an empty array and resets to standby.
			if (!Result) state = STATE_COMPLETE_REQUEST;
		}
		return Result;
	}

	/**
	 * [SET]リストア
	 * @return 成否
	 */
	public boolean restore()
	{
		boolean Result = false;
		if (state == STATE_STANDBY)
		{
			state = STATE_POSTED_RESTORE;
			Result = service.restoreTransactions();
			if (!Result) state = STATE_COMPLETE_RESTORE;
		}
		return Result;
	}

	/**
	 * [GET]取得商品一覧
	 * @return 商品リスト
	 */
	public String[] getPurchasedItems()
	{
		String[] Result = null;
		// While standby or still posted this returns null, not an empty array, and the list is
		// left untouched.
		if ((state == STATE_COMPLETE_REQUEST) || (state == STATE_COMPLETE_RESTORE))
		{
			Result = purchasedItems.toArray(new String[0]);
			purchasedItems.clear();
			state = STATE_STANDBY;
		}
		return Result;
	}

	/**
	 * [GET]払い戻し商品一覧
	 * @return 商品リスト
	 */
	public String[] getRefundItems()
	{
		// Unlike purchases, refunds are drained on every call regardless of state.
		String[] Result = refundItems.toArray(new String[0]);
		refundItems.clear();
		return Result;
	}

	/**
	 * 購入監視クラス（拡張）
	 */
	private class PurchaseObserverEx extends PurchaseObserver
	{
		/**
		 * 決済管理クラス
		 */
		private InAppPurchaser purchaser = null;

		/**
		 * コンストラクタ
		 * @param activity アクティビティ
		 * @param handler ハンドラ
		 * @param purchaser 決済管理クラス
		 */
		public PurchaseObserverEx(Activity activity, Handler handler, InAppPurchaser purchaser)
		{
			super(activity, handler);
			this.purchaser = purchaser;
		}

		/**
		 * ＜コールバック＞ビリング サービスの結果
		 * @param supported サポート
		 * @param type アイテムタイプ
		 */
		@Override
		public void onBillingSupported(boolean supported, String type)
		{
			// A null type is handled the same as "inapp".
			if ((type == null) || (type.equals("inapp")))
			{
				// Only the first answer sets the state; later answers are ignored.
				if (purchaser.state == STATE_INVALID)
				{
					if (supported) purchaser.state = STATE_STANDBY;
					else purchaser.state = STATE_UNSUPPORTED;
				}
			}
		}

		/**
		 * ＜コールバック＞購入状態変更
		 * @param purchaseState 購入状態
		 * @param itemId アイテムID
		 * @param quantity 個数
		 * @param purchaseTime 購入時刻
		 * @param developerPayload 開発ペイロード
		 */
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload)
		{
			if (purchaseState == Consts.PurchaseState.PURCHASED)
			{
				// A purchase reported while in standby or a complete state is not recorded.
				if ((purchaser.state == STATE_POSTED_REQUEST) || (purchaser.state == STATE_POSTED_RESTORE))
				{
					purchaser.purchasedItems.add(itemId);
					// A restore stays posted, so several items can be collected until
					// onRestoreTransactionsResponse ends it.
					if (purchaser.state == STATE_POSTED_REQUEST)
						purchaser.state = STATE_COMPLETE_REQUEST;
				}
			}
			else
			{
				// Every state other than PURCHASED is logged and listed as a refund.
				Log.d("InAppPurchaser.java", "REFUNDED: " + itemId);
				purchaser.refundItems.add(itemId);
			}
		}

		/**
		 * ＜コールバック＞リクエスト購入応答
		 * @param request リクエスト
		 * @param responseCode 応答コード
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
		{
			// An OK answer leaves the state posted; completion then comes from
			// onPurchaseStateChange.
			if (responseCode != Consts.ResponseCode.RESULT_OK)
			{
				purchaser.state = STATE_COMPLETE_REQUEST;
				Throwable e = new Throwable("onRequestPurchaseResponse(request, " + responseCode + ")");
				AndroidFramework.debugLog(e);
			}
		}

		/**
		 * ＜コールバック＞決済情報復元応答
		 * @param request リクエスト
		 * @param responseCode 応答コード
		 */
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
		{
			AndroidFramework.debugLog(new Throwable("onRestoreTransactionsResponse(request, " + responseCode + ")"));
			// Completion is set whatever the response code, including failures.
			purchaser.state = STATE_COMPLETE_RESTORE;
		}
	}
}

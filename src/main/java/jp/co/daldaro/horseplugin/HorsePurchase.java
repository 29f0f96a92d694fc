/*
 * Connects a Unity game to Play in-app billing through an IabHelper. Unity calls the public
 * methods, which move onto the activity's UI thread, create and set up the shared mHelper on first
 * use, and then query the inventory or launch the weekly subscription flow. The listener fields
 * receive the asynchronous results and decide membership from the "horse_weekly_subscription"
 * purchase via verifyDeveloperPayload. They report back with UnityPlayer.UnitySendMessage to the
 * object named in gameObject. mHelper is shared state: it is copied into HorseUtil.mHelper,
 * cleared by Dispose, and may also be created by ResumeSetupTask, and requestBuy does nothing
 * until one of these has created it.
 */
package jp.co.daldaro.horseplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import util.IabHelper;
import util.IabHelper.IabAsyncInProgressException;
import util.IabResult;
import util.Inventory;
import util.Purchase;

// InAppBilling処理クラス

public class HorsePurchase {
	/**
	 * Public key passed to each IabHelper constructor, both here and in ResumeSetupTask.
	 */
	static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhsizE6FkVbelTAd/UgtCWcEz2YCbzTrtX0ZnlL+kgCbflnD/M5BDz11xZC2ZOxsehNFp7cvk+H9LsBd/XfxREy6nmcA5ylrjJKco2e8/UrnzmRZkH6AFf7kF1gZZ73zxZSmgewSOHgaVGKXgR606x2AE/dRAyWU+kq4gWtow8zl9rp8gfwgOwCrp/2DyFlwDEkN9r6Bh8+SwinVTCva3sqiA9dwCIJ0i60Dj8+YFWCn43xnY0fRaOctPM8hHrObT3CvnVhv6uskb0D00ksefn1FKNnP5azjksOTsd/RE7E0H9+c1ftf/6dmbZHEJUZiDtZ1S2DEVhpXBfZuEenkU6QIDAQAB";

	/**
	 * Null means no helper exists yet or it was disposed; every callback checks it first and
	 * returns, so results arriving after Dispose are dropped.
	 */
	IabHelper mHelper = null;
	
    /**
     * Gates both TRACE logging and the alert dialogs; while false, both are silent.
     */
    boolean m_debug = false;
    
    /**
     * Recomputed from the subscription purchase each time a purchase or subscription inventory
     * result is handled.
     */
    boolean m_regist_member = false;
    
    horseApp m_app = null;

	//Purchase finishedListener
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    // A failed result, including a user cancel, sends NextGoldStageCancel. A one-time "inapp"
	    // item is reported and consumed without any message to Unity. A subscription sends
	    // NextGoldStage "BUY" when verified and NextGoldStageCancel otherwise. A success with a
	    // null purchase sends nothing.
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	    	TRACE("isAutoRenewing Setting Purchase finished: " + result + ", purchase: " + purchase);
	        if (mHelper == null) return;
	        
	        if(result.isFailure()){
				TRACE("キャンセル？ " + result.getMessage());
				UnityPlayer.UnitySendMessage(gameObject,"NextGoldStageCancel","CANCEL");
	        } else if(purchase != null){
	        	// 消費アイテムか継続アイテムか
	        	if ( purchase.getItemType().equals("inapp")) {
		        	//消費アイテム
		            // SKUによってアイテム付与
					verifyDeveloperPayload(purchase);
		            try {
						// The outcome arrives in mConsumeFinishedListener; if another async
						// operation is running, the exception is only printed, the item stays
						// unconsumed and Unity is not told.
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					} catch (IabAsyncInProgressException e) {
						e.printStackTrace();
					}
	        	} else {
		        	// 継続アイテム
					TRACE("Query inventory check horse_weekly_subscription" );
		        	if ( verifyDeveloperPayload(purchase) == true ){
		        		m_regist_member = true;
		        	} else {
		        		m_regist_member = false;
		        	}
	        		TRACE("Query inventory check horse_weekly_subscription " + m_regist_member );
	        		TRACE("Query inventory check horse_weekly_subscription getPurchaseTime " + purchase.getPurchaseTime() );
	        		TRACE("Query inventory check horse_weekly_subscription isAutoRenewing" + "　" + purchase.isAutoRenewing() );
	        		TRACE("Query inventory check horse_weekly_subscription getOriginalJson" + "　" + purchase.getOriginalJson() );
	        		
	        		if ( m_regist_member == true ){
	        			UnityPlayer.UnitySendMessage(gameObject,"NextGoldStage","BUY");	 
	        		} else {
						UnityPlayer.UnitySendMessage(gameObject,"NextGoldStageCancel","CANCEL");	
	        		}	        		
	        	}
	  		}
	    }
	};
    
    // UnitySendMessageの送り先オブジェクト名
	String gameObject;
	
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Handles the result of requestPurchaseCheck. A failed query only complains and sends
        // Unity nothing. An owned, verified subscription sends NextGoldStage "AUTH", and no
        // subscription purchase sends NextGoldStageWeb. An owned subscription that fails
        // verification sends nothing.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	TRACE("Query inventory finished. "  + mHelper);
            if (mHelper == null) return;
            
            //Collect inventory information if successful.
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            //Collect all product purchase information.
            Purchase gas = inventory.getPurchase("horse_ticket_1");
            
            // Only this SKU decides what Unity is told.
            Purchase isAutoRenewingItem = inventory.getPurchase("horse_weekly_subscription");
            
            if (isAutoRenewingItem != null ) {
            	
	        	// 消費アイテムか継続アイテムか
	        	if ( isAutoRenewingItem.getItemType().equals("inapp")) {
		        	//消費アイテム
		            // SKUによってアイテム付与
					verifyDeveloperPayload(isAutoRenewingItem);
		            try {
						mHelper.consumeAsync(isAutoRenewingItem, mConsumeFinishedListener);
					} catch (IabAsyncInProgressException e) {
						e.printStackTrace();
					}
	        	} else {
		        	// 継続アイテム
					TRACE("Query inventory check horse_weekly_subscription" );
		        	if ( verifyDeveloperPayload(isAutoRenewingItem) == true ){
		        		m_regist_member = true;
		        	} else {
		        		m_regist_member = false;
		        	}
		        	
	        		TRACE("Query inventory check horse_weekly_subscription " + m_regist_member );
	        		TRACE("Query inventory check horse_weekly_subscription getPurchaseTime " + isAutoRenewingItem.getPurchaseTime() );
	        		TRACE("Query inventory check horse_weekly_subscription isAutoRenewing" + "　" + isAutoRenewingItem.isAutoRenewing() );
	        		TRACE("Query inventory check horse_weekly_subscription getOriginalJson" + "　" + isAutoRenewingItem.getOriginalJson() );
	        		
	        		if ( m_regist_member == true ){
	        			UnityPlayer.UnitySendMessage(gameObject,"NextGoldStage","AUTH");	        		
	        		}
	        	}
            } else {
            	// //未購入なのでWEBコンテンツへ
            	UnityPlayer.UnitySendMessage(gameObject,"NextGoldStageWeb",""); 
            }
            TRACE("Query inventory was successful.");
        }
    };
    
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener2 = new IabHelper.QueryInventoryFinishedListener() {
        // Makes the same decision as mGotInventoryListener for requestPurchaseCheck2, but answers
        // with NextSetting: "1" for a verified subscription, and "0" when it is unverified or
        // absent. A failed query sends nothing, and an "inapp"-typed purchase under this SKU is
        // consumed with no reply.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	TRACE("Query inventory finished. "  + mHelper);
        	
            if (mHelper == null) return;
            
            //Collect inventory information if successful.
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            //Collect all product purchase information.
            Purchase gas = inventory.getPurchase("horse_ticket_1");
            
            Purchase isAutoRenewingItem = inventory.getPurchase("horse_weekly_subscription");
            
            if (isAutoRenewingItem != null ) {
            	
	        	// 消費アイテムか継続アイテムか
	        	if ( isAutoRenewingItem.getItemType().equals("inapp")) {
		        	//消費アイテム
		            // SKUによってアイテム付与
					verifyDeveloperPayload(isAutoRenewingItem);
		            try {
						mHelper.consumeAsync(isAutoRenewingItem, mConsumeFinishedListener);
					} catch (IabAsyncInProgressException e) {
						e.printStackTrace();
					}
	        	} else {
		        	// 継続アイテム
					TRACE("Query inventory check horse_weekly_subscription" );
		        	if ( verifyDeveloperPayload(isAutoRenewingItem) == true ){
		        		m_regist_member = true;
		        	} else {
		        		m_regist_member = false;
		        	}
		        	
	        		TRACE("Query inventory check horse_weekly_subscription " + m_regist_member );
	        		TRACE("Query inventory check horse_weekly_subscription getPurchaseTime " + isAutoRenewingItem.getPurchaseTime() );
	        		TRACE("Query inventory check horse_weekly_subscription isAutoRenewing" + "　" + isAutoRenewingItem.isAutoRenewing() );
	        		TRACE("Query inventory check horse_weekly_subscription getOriginalJson" + "　" + isAutoRenewingItem.getOriginalJson() );
	        		
	        		if ( m_regist_member == true ){
	        			UnityPlayer.UnitySendMessage(gameObject,"NextSetting","1");	        		
	        		} else {
	        			UnityPlayer.UnitySendMessage(gameObject,"NextSetting","0");	        			
	        		}
	        	}
            } else {
            	// 未購入
    			UnityPlayer.UnitySendMessage(gameObject,"NextSetting","0");	        			
            }
            TRACE("Query inventory was successful.");
        }
    };
    
    
	//comsume finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Only logs the outcome or complains; nothing is sent to Unity from here.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	TRACE("Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mHelper == null) return;
            if (result.isSuccess()) {  
            	TRACE("Consumption successful. Provisioning.");
            }
            else {
                complain("Error while consuming: " + result);
            }
            TRACE("End consumption flow.");
        }
    };
    
    /**
     * Stores the target object name and builds m_app for the current Unity activity; billing setup
     * waits for a check call or a resume.
     */
    public HorsePurchase(String name) {
    	TRACE("HorsePurchase() name = " + name );
    	gameObject = new String(name);
    	
    	mHelper = null;
    	
    	m_app = new horseApp( UnityPlayer.currentActivity );
    }
    
    
    /**
     * Writes to the log under the "predictor" tag, and only while m_debug is true.
     */
    public void TRACE( String m ) {
    	
    	if (m_debug == true )
    	{	    		
    		Log.i("predictor", m);
    	}
    }
    
    
    /**
     * Resets the same state as the constructor; mHelper is set to null without being disposed,
     * because Dispose is the method that releases a helper.
     */
    public void Init( String name ) {
    	TRACE("HorsePurchase() Init name = " + name );

    	gameObject = new String(name);
    	
    	mHelper = null;
    	
    	m_app = new horseApp( UnityPlayer.currentActivity );
    }
    
    
    /**
     * disposeWhenFinished lets a running async operation finish before release; clearing
     * HorseUtil.mHelper as well leaves no other reference to the old helper.
     */
    public void Dispose() {
    	if ( mHelper != null ) {
	    	mHelper.disposeWhenFinished();	    	
	    	mHelper = null;
    	}   	
    	HorseUtil.mHelper = null;// 静的変数にも入っている物を完全に初期化
    }
    
    public void onResume() {
    	// Posted to the UI thread; ResumeSetupTask only creates and sets up a helper when none
    	// exists, and it queries nothing.
    	UnityPlayer.currentActivity.runOnUiThread(new ResumeSetupTask(this));
    }
    
    public void onSuspend() {
    }
     
	 
	/*****************************************
    IAP接続状態をリクエスト（購入前）
    *****************************************/
    public void requestPurchaseCheck() {
    	Activity activity = UnityPlayer.currentActivity;    
        activity.runOnUiThread(new Runnable() {
        public void run() {
        	TRACE("requestPurchaseCheck() HorsePurchase" );

        // The first call creates the helper and queries only after setup succeeds; later calls
        // query at once. A setup failure disposes and nulls the helper and sends NextGoldStageWeb,
        // the same reply as "not purchased".
        if ( mHelper == null )
        {
			mHelper = new IabHelper(activity, base64EncodedPublicKey);
			
			mHelper.enableDebugLogging(true);
	       
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) {
					//Handle if setup can't be completed.
					complain("Problem setting up in-app billing: " + result);
					try {
						mHelper.dispose();
					} catch (IabAsyncInProgressException e) {
						e.printStackTrace();
					}
					mHelper = null;
	        		UnityPlayer.UnitySendMessage(gameObject,"NextGoldStageWeb",""); 

					return;
				}	                        
				try {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (IabAsyncInProgressException e) {
					e.printStackTrace();
				}
			}

			});
		} else {

			TRACE("Setup successful. Querying inventory.");
			try {
				mHelper.queryInventoryAsync(mGotInventoryListener);
			} catch (IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
		
		//staticに情報を格納
		HorseUtil.mHelper = mHelper; 		
        }});
    }
    
    /**
     * Same flow as requestPurchaseCheck, but results go to mGotInventoryListener2 and a setup
     * failure replies NextSetting "0".
     */
    public void requestPurchaseCheck2() {
    	Activity activity = UnityPlayer.currentActivity;    
        activity.runOnUiThread(new Runnable() {
        public void run() {
    	TRACE("requestPurchaseCheck() HorsePurchase" );

        if ( mHelper == null )
        {
			mHelper = new IabHelper(activity, base64EncodedPublicKey);
			
			mHelper.enableDebugLogging(true);
	       
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) {
					//Handle if setup can't be completed.
					complain("Problem setting up in-app billing: " + result);
					try {
						mHelper.dispose();
					} catch (IabAsyncInProgressException e) {
						e.printStackTrace();
					}
					mHelper = null;

	    			UnityPlayer.UnitySendMessage(gameObject,"NextSetting","0");	        			

					return;
				}	                        
				try {
					mHelper.queryInventoryAsync(mGotInventoryListener2);
				} catch (IabAsyncInProgressException e) {
					e.printStackTrace();
				}
			}

			});
		} else {

			TRACE("Setup successful. Querying inventory.");
			try {
				mHelper.queryInventoryAsync(mGotInventoryListener2);
			} catch (IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
		
		//staticに情報を格納
		HorseUtil.mHelper = mHelper; 		
        }});
    }

   /*****************************************
    購入リクエスト
    *****************************************/
    public void requestBuy() {
    	Activity activity = UnityPlayer.currentActivity;   
    	
    	// Set on the calling thread before the UI-thread task runs, so it holds whatever mHelper
    	// is at call time, including null.
    	HorseUtil.mHelper = mHelper; 
    	
        activity.runOnUiThread(new Runnable() {
        public void run() {
        //購入リクエスト
            
            if (mHelper == null) return;
            
            try {
				// Uses request code 10001 and payload "weekly_subscription", and the result goes
				// to mPurchaseFinishedListener. If another async operation is running, the
				// exception is only printed and Unity gets no reply.
				mHelper.launchSubscriptionPurchaseFlow(activity, 
				"horse_weekly_subscription", 10001,	
				mPurchaseFinishedListener, "weekly_subscription");
            } catch (IabAsyncInProgressException e) {
				e.printStackTrace();
			}
        }
       });
    }
    
    /**
     * Opens url in any app that handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if no such app exists.
     */
    public void requestJumptoURL( final String url ) {
    	Activity activity = UnityPlayer.currentActivity;    
    	
        activity.runOnUiThread(new Runnable() {
        public void run() {
        	final Uri uri = Uri.parse(url);
        	final Intent i = new Intent(Intent.ACTION_VIEW, uri);
        	activity.startActivity(i);

        }
       });
    }
    

    /**
     * Does not compare the payload. It passes p to m_app.sendPurchasesInfo with an empty callback,
     * swallows any exception from that call, and returns true on every path.
     */
    boolean verifyDeveloperPayload(Purchase p) {
    	TRACE("verifyDeveloperPayload " + p.getDeveloperPayload() );

        // TODO: verify that the developer payload of the purchase is correct. It will be
        // the same one that you sent when initiating the purchase.
        //
        // WARNING: Locally generating a random string when starting a purchase and
        // verifying it here might seem like a good approach, but this will fail in the
        // case where the user purchases an item on one device and then uses your app on
        // a different device, because on the other device you will not have access to the
        // random string you originally generated.
        //
        // So a good developer payload has these characteristics:
        //
        // 1. If two different users purchase an item, the payload is different between them,
        //    so that one user's purchase can't be replayed to another user.
        //
        // 2. The payload must be such that you can verify it even when the app wasn't the
        //    one who initiated the purchase flow (so that items purchased by the user on
        //    one device work on other devices owned by the user).
        //
        // Using your own server to store and verify developer payloads across app
        // installations is recommended.

        // サーバーに登録 
        if ( p != null) {
        	if ( m_app != null ) {
            	try {
        			m_app.sendPurchasesInfo(p,new WebAPITesouTask.Callback() {

        				@Override
        				public void onFinished( WebAPITesouTask sender, String result, int statusCode) {
        					
        				}});
        		} 	catch (Exception ex ) {
        		
        		}
        	}
        }
        
        return true;
    }
	
	
	// Enables or disables the "please wait" screen.
	public void StartProgressBar() {
		// Casts the current activity to HorseUtil, so this throws ClassCastException when Unity
		// runs in any other activity type.
		TRACE("StartProgressBar");
			((HorseUtil) UnityPlayer.currentActivity).StartProgressBar();
	}

	public void StopProgressBar() {
		TRACE("StopProgressBar");
			((HorseUtil) UnityPlayer.currentActivity).StopProgressBar();
	}
	
    /**
     * Errors go to the log and, in debug mode only, to a dialog; they never reach Unity.
     */
    void complain(String message) {
    	TRACE("**** InAppPurchase Error: " + message);
        alert("Error: " + message);
    }
    
    void alert(String message) {
	    // With m_debug false, the message is dropped entirely.
	    if (m_debug == true)
	    {
        	AlertDialog.Builder bld = new AlertDialog.Builder(UnityPlayer.currentActivity);
        	bld.setMessage(message);
        	bld.setNeutralButton("OK", null);
        	TRACE("Showing alert dialog: " + message);
        	bld.create().show();
	    }
    }
}

/*
 * Runs on the UI thread from HorsePurchase.onResume. It creates a billing helper, starts its
 * setup, and writes the helper directly into the purchase object's mHelper field. It queries no
 * inventory and sends nothing to Unity. If setup fails, it disposes the helper and sets the field
 * to null, so a later check call creates a new one.
 */
package jp.co.daldaro.horseplugin;

import com.unity3d.player.UnityPlayer;

import util.IabHelper;
import util.IabHelper.IabAsyncInProgressException;
import util.IabResult;

class ResumeSetupTask implements Runnable
{
	final HorsePurchase horsePurchase;
	// HorsePurchaseのインスタンスを持つ

	ResumeSetupTask(HorsePurchase purchase)
	{
        horsePurchase = purchase;       // HorsePurchaseのインスタンスを取得
    }

	public void run()
	{
        horsePurchase.TRACE("onResume() HorsePurchase" );

        // An existing helper is kept as it is, so repeated resumes don't restart setup.
        if ( horsePurchase.mHelper == null )
        {
			horsePurchase.mHelper = new IabHelper(UnityPlayer.currentActivity, HorsePurchase.base64EncodedPublicKey);
			
			horsePurchase.mHelper.enableDebugLogging(true);
	       
			horsePurchase.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) {
					//Handle if setup can't be completed.
					horsePurchase.complain("Problem setting up in-app billing: " + result);
					try {
						horsePurchase.mHelper.dispose();
					} catch (IabAsyncInProgressException e) {
						e.printStackTrace();
					}
					horsePurchase.mHelper = null;
					return;
				}                              
			}
	
			});
		} 
    }
}

package de.norrelia.ufxloops;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.Purchase;
import de.norrelia.ufxloops.core.ResponseMapper;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.model.ItemCount;

final class PaymentProcessingThread extends Thread
{
	final ConsumeFinishedCallback parent;

	private final Purchase purchase;

	PaymentProcessingThread(ConsumeFinishedCallback parent, Purchase purchase)
	{
		super();
		this.parent = parent;
		this.purchase = purchase;
	}

	/**
	 * Sends the purchase to the server off the UI thread, then posts message 2 so the result is
	 * handled on the handler's thread.
	 */
	public void run()
	{
		InAppBillingActivity activity = parent.activity;
		ApiClient apiClient = ApiClient.getInstance();
		String sku = purchase.sku;
		String payload = purchase.payload;
		String orderId = purchase.orderId;
		List params = new ArrayList();
		// The secret is taken from the payload, so the payload must carry the part that
		// hashSuffix expects.
		String secret = SampleUtils.hashSuffix(payload);
		params.add(new BasicNameValuePair("sku", sku));
		params.add(new BasicNameValuePair("payload", payload));
		// orderId is optional and is only sent when it is present.
		if(orderId!=null)
			params.add(new BasicNameValuePair("orderId", orderId));
		params.add(new BasicNameValuePair("secret", secret));

		// purchaseResult is assigned from this worker thread before the message is posted.
		activity.purchaseResult = (ItemCount) ResponseMapper.mapResponse(apiClient.postRequest("api/processPayload", params, true), ItemCount.class);
		parent.activity.handler.sendEmptyMessage(2);
	}

}

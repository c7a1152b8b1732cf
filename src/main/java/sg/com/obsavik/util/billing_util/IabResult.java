package sg.com.obsavik.util.billing_util;

/**
 * The outcome of one billing operation: a response code, BILLING_RESPONSE_RESULT_OK on success,
 * and a message that tells what happened.
 */
public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult(int nResponse, String szMessage)
	{
		mResponse = nResponse;
		mMessage = szMessage + " (response: " + nResponse + ")";
	}

	public String getMessage()
	{
		return mMessage;
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + getMessage();
	}
}

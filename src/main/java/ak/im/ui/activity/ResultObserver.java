/*
 * Handles the result of a session translate-setting change started by TranslateItemClick, and both
 * paths first dismiss the progress dialog. A "success" reply clears the chat activity's hint,
 * resets its pending translate count to 0 and closes the language dialog; any other reply string
 * is shown as a toast. An error shows a fixed failure toast.
 */
package ak.im.ui.activity;

import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;

import ak.im.event.ToastEvent;
import ak.im.net.ApiObserver;
import ak.im.R;

class ResultObserver extends ApiObserver<String>
{
	@Override
	public void onError(Throwable e)
	{
		translateItemClick.activity.getIBaseActivity().dismissPGDialog();
		EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(
				translateItemClick.activity,R.string.add_new_user_failure)));
	}

	@Override
	public void onNext(String sessionId)
	{
		translateItemClick.activity.getIBaseActivity().dismissPGDialog();
		if ("success".equals(sessionId))
		{
			translateItemClick.activity.clearHint();
			translateItemClick.activity.pendingTranslateCount = 0;
			translateItemClick.dialog.dismiss();
		}
		else
			EventBusUtils.sendEvent(ToastEvent.newToastEvent(sessionId));
	}

	ResultObserver(TranslateItemClick t){
		translateItemClick = t;
	}
	final TranslateItemClick translateItemClick;
}

/*
 * Handles a tap in a chat activity's language list dialog. It reads the tapped LanItemData, shows
 * a waiting progress dialog, and asks SessionManager to change the activity's translate config
 * using that item's tag. The request is bound to the activity's lifecycle through bindAutoDispose,
 * and ResultObserver handles the reply and closes the dialog on success.
 */
package ak.im.ui.activity;

import ak.im.module.LanItemClick;
import ak.im.module.LanItemData;
import ak.im.sdk.manager.SessionManager;
import ak.im.utils.ResourceUtils;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;

import ak.im.R;

import java.util.ArrayList;

class TranslateItemClick implements LanItemClick
{
	@Override
	@NonNull
	public Context getContext()
	{
		return activity;
	}
	final BaseChatActivity activity;
	final ArrayList items;
	final Dialog dialog;
	TranslateItemClick(BaseChatActivity activity,ArrayList items,Dialog dialog)
	{
		this.activity = activity;
		this.items = items;
		this.dialog = dialog;
	}

	@Override
	public void onItemClick(int position)
	{
		// items is a raw list, so each element must be a LanItemData or this cast throws.
		LanItemData l = (LanItemData) items.get(position);
		activity.getIBaseActivity().showPGDialog(ResourceUtils.getString(activity,
				R.string.waiting));
		SessionManager.getInstance().
				changeSessionTranslateConfig(activity,activity.translateConfig,
				3,l.getTag()).as(activity.bindAutoDispose())
				.subscribe(new ResultObserver(this));

	}

}

/*
 * Adapts a list of AKey objects to rows of a list widget, inflating the device row layout once per
 * recycled view and caching its child views in a holder stored as the view's tag. For each row,
 * getView asks private helpers for an icon, title, text colour and serial line, each chosen from
 * the key's type string and its working state. It then decides whether the binding marker applies,
 * using the working key and the binding check held by AKeyManager. refreshList swaps in the
 * caller's list by reference and tells the widget to redraw.
 */
package ak.im.ui.view;

import ak.im.module.AKey;
import ak.im.modules.akey.ASCKey;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ak.im.R;

import java.util.List;

/**
 * 用于显示aKey列表
 */
public class AKeyListAdapter extends BaseAdapter {
    /**
     * May be null: getCount then reports zero rows, but getItem and getView index into it without
     * a null check.
     */
    private List<AKey> keys;
    private LayoutInflater inflater;
    private Context context;

    public AKeyListAdapter(Context context, List<AKey> keys) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.keys = keys;
    }

    @Override
    public int getCount() {
        return null == keys ? 0 : keys.size();
    }

    @Override
    public Object getItem(int i) {
        return keys.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AKeyViewHolder holder;
        // The key is read before the view is created or reused, so every branch below binds the
        // same item.
        AKey key = keys.get(i);
        if (null == view) {
            view = inflater.inflate(R.layout.akey_device_item, null);
            holder = new AKeyViewHolder();
            holder.avatarView = (ImageView) view.findViewById(R.id.device_avatar_img);
            holder.nameView = (TextView) view.findViewById(R.id.device_name_txt);
            holder.serialView = (TextView) view.findViewById(R.id.device_sn_txt);
            holder.bindingView = (ImageView) view.findViewById(R.id.binding_img);
            // Keeping the holder in the tag lets a recycled row skip the findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (AKeyViewHolder) view.getTag();
        }

        //set avatar
        holder.avatarView.setImageResource(getKeyIconRes(key));
        //设置设备名称
        holder.nameView.setText(getKeyTypeName(key));
        // Working keys get the gray text colour and idle keys lightgray, matching the icon
        // variants chosen in getKeyIconRes.
        holder.nameView.setTextColor(getKeyTextColor(key));
        //设置设备序列号
        holder.serialView.setText(getKeySerialText(key));
        //设置跑马灯
        holder.serialView.setSelected(true);
        //设置aKey绑定标识
        boolean bindingShow = true;
        // Software keys ("akey.sw") reach the binding check only when they are the very object
        // AKeyManager returns as the working key, because the comparison is by reference. The
        // null-safe equals also tolerates a null type here.
        if ("akey.sw".equals(key.getType())&&key!=AKeyManager.getInstance().getWorkingAKey())
            bindingShow = false;
        // Only when the row passes the check above and judgeAKeyBinding returns 1 is the marker
        // image picked by working state; every other row skips the image choice.
        if (bindingShow && AKeyManager.getInstance().judgeAKeyBinding((key)) == 1) {
            if (key.isWorking())
                holder.bindingView.setImageResource(R.drawable.ic_user_selected);
            else
                holder.bindingView.setImageResource(R.drawable.ic_user_forbidden);
            holder.bindingView.setVisibility(View.GONE);
        } else {
            holder.bindingView.setVisibility(View.GONE);
        }

        // Attaches the bound AKey to the name view, so code holding that view can recover the key
        // the row shows.
        holder.nameView.setTag(key);
        return view;
    }

    //获取密钥图标
    private int getKeyIconRes(AKey key) {
        // Matching calls equals on getType(), so a null type throws here. For example "akey.bt"
        // gives bkey_normal when working and bkey_normal1 when idle, "akey.sw" has a single icon,
        // and any unlisted type, "akey.usb" included, falls to the ukey icon.
        if (key.getType().equals("akey.bt")) {
            if(key.isWorking())
                return R.drawable.bkey_normal;
            else
                return R.drawable.bkey_normal1;
        } else if (key.getType().equals("akey.tf")) {
            if(key.isWorking())
                return R.drawable.tkey_normal;
            else
                return R.drawable.tkey_normal1;
        } else if (key.getType().equals("akey.sw")) {
            return R.drawable.skey_normal;
        } else {
            return R.drawable.ukey_normal;
        }
    }

    //获取密钥标题
    private String getKeyTypeName(AKey key) {
        // Uses the same type order as the icon helper; types other than bt, tf and sw, including
        // "akey.usb", get the aukey title.
        if (key.getType().equals("akey.bt")) {
            return ResourceUtils.getString(context, R.string.abkey);
        } else if (key.getType().equals("akey.tf")) {
            return ResourceUtils.getString(context, R.string.atkey);
        } else if (key.getType().equals("akey.sw")) {
            return ResourceUtils.getString(context, R.string.askey);
        } else {
            return ResourceUtils.getString(context, R.string.aukey);
        }
    }

    //获取密钥名称字体颜色
    private int getKeyTextColor(AKey key) {
        Resources res = context.getResources();
        if (key.isWorking())
            return res.getColor(R.color.gray);
        else
            return res.getColor(R.color.lightgray);
    }

    //获取密钥序列号文本
    private String getKeySerialText(AKey key) {
        Resources res = context.getResources();
        String keySerial = key.getSerialNumber();

        // Two account-level checks run before any type branch. If an ASC key binding is in
        // progress, or the current user has no binding ID, the row shows the unbind text whatever
        // its type or serial.
        if(ASCKey.Companion.isBindingASCKey())
            return ResourceUtils.getString(context, R.string.asck_unbind);

        String bindingId = UserManager.getInstance().getUserMe().getBindingID();
        if(TextUtils.isEmpty(bindingId))
            return ResourceUtils.getString(context, R.string.asck_unbind);

        // A null or empty serial is replaced with the unbind text, so the tf, sw and usb branches
        // format that text into akey_sn instead of an empty slot.
        if(null == keySerial || keySerial.length() == 0)
            keySerial = ResourceUtils.getString(context, R.string.asck_unbind);
        if (key.getType().equals("akey.bt")) {
            // This branch formats key.getSerialNumber() directly, so the substitution above does
            // not reach it.
            return String.format(ResourceUtils.getString(res, R.string.akey_sn), key.getSerialNumber());
        } else if (key.getType().equals("akey.tf")) {
            //显示序列号
            return String.format(ResourceUtils.getString(res, R.string.akey_sn), keySerial);
        } else if (key.getType().equals("akey.sw")) {
            //显示小类型
            String smallType = keySerial;
            // A serial that is only whitespace gets the unknown-type text instead of the formatted
            // serial.
            if (smallType == null || smallType.trim().isEmpty())
                return ResourceUtils.getString(res, R.string.asim_little_type_unknown);
            return String.format(ResourceUtils.getString(res, R.string.akey_sn), keySerial);
        } else if (key.getType().equals("akey.usb")) {
            return String.format(ResourceUtils.getString(res, R.string.akey_sn), keySerial);
        } else {
            // Any type outside the four known strings gets the unknown-type text.
            return ResourceUtils.getString(res, R.string.asim_little_type_unknown);
        }
    }

    /**
     * Keeps the caller's list object rather than a copy, then notifyDataSetChanged makes the
     * widget call getView again for the visible rows.
     */
    public void refreshList(List<AKey> keys) {
        this.keys = keys;
        notifyDataSetChanged();
    }

    /**
     * Child views of one row, looked up once when the row is inflated and reused on every rebind.
     */
    private class AKeyViewHolder{
        public ImageView avatarView;
        public TextView nameView;
        public TextView serialView;
        public ImageView bindingView;
    }
}

/*
 * Wraps a BeanAdapter so that each list row gets a swipe menu. The inner adapter still builds the
 * content view, and this wrapper places it in a SwipeItemView together with a SwipeMenuItem. The
 * menu's view type is 0 for the assistant account or the current user and 1 for other contacts,
 * based on a name taken from the bean at the same position. Counting, item lookup, ids, view types
 * and data-set observers all pass straight to the inner adapter. Menu taps are forwarded with the
 * row position to the listener set through setOnSwipeItemClickListener.
 */
package ak.im.ui.view;

import ak.im.module.ChatHisBean;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.List;

/**
 * 包装器 提供一个带有侧滑内容的列表
 *
 */
public class SwipeMenuAdapter extends BaseAdapter implements
        SwipeMenuItem.SwipeItemClickListener {

    private ListAdapter innerAdapter;
    /**
     * Taken once from the inner adapter and read by position in getView, so it must stay
     * index-aligned with the inner adapter's items.
     */
    private List<Object>    beans;
    private Object currentBean = null;
    private Context          context;
    /**
     * Set on each getView call; when the bean is not a User, Group or ChatHisBean, it keeps the
     * name from the previous call.
     */
    private String contactName;
    private SwipeMenuListView.OnMenuItemClickListener menuItemClickListener;

    public SwipeMenuAdapter(Context context, BeanAdapter adapter) {
        innerAdapter = adapter;
        this.context = context;
        beans = adapter.getBeans();
    }

    /**
     * 子类填充方法
     *
     * @param menu void
     */
    public void createMenu(SwipeMenu menu) {

    }

    @Override
    public boolean areAllItemsEnabled() {
        return innerAdapter.areAllItemsEnabled();
    }

    @Override
    public int getCount() {
        return innerAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return innerAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return innerAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return innerAdapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object currentObj = beans.get(position);
        currentBean=currentObj;
        if (currentBean instanceof User) {
            User contactUser = (User) currentObj;
            contactName = contactUser.getName();
        } else if (currentBean instanceof Group) {
            Group contactGroup = (Group) currentObj;
            contactName = contactGroup.getName();
        }else if(currentBean instanceof ChatHisBean){
            ChatHisBean hisBean = (ChatHisBean) currentObj;
            contactName = hisBean.getWith();
        }
        SwipeItemView itemView = null;
        View contentView = null;
        if (convertView == null) {
            contentView = innerAdapter.getView(position, convertView, parent);
            SwipeMenu menu = new SwipeMenu(context);
            // The assistant account or the user's own account gets menu type 0; any other name
            // gets type 1.
            if (AkeyChatUtils.isAKeyAssistant(contactName) || UserManager.getInstance().isUserMebyJID(contactName)) {
                menu.setViewType(0);
            }else{
                menu.setViewType(1);
            }
            menu.setContentView(contentView);
            // The subclass hook runs before the menu is handed to SwipeMenuItem, so items it adds
            // belong to the menu being wrapped.
            createMenu(menu);
            // The parent must be a SwipeMenuListView; its interpolators drive how the menu opens
            // and closes.
            SwipeMenuListView listView = (SwipeMenuListView) parent; // 获到此listview
            SwipeMenuItem menuView = new SwipeMenuItem(menu, listView);// 实例menuview
            menuView.setOnSwipeItemClickListener(this);
            itemView = new SwipeItemView(contentView, menuView,
                    listView.getCloseInterpolator(),
                    listView.getOpenInterpolator());// 实例侧滑item
            itemView.setPosition(position);

        } else {
            // A recycled row must be a SwipeItemView made here; its old content view goes back to
            // the inner adapter for reuse.
            itemView = (SwipeItemView) convertView;
            contentView = innerAdapter.getView(position,
                    itemView.getContentView(), parent);

            if(AkeyChatUtils.isAKeyAssistant(contactName)||UserManager.getInstance().isUserMebyJID(contactName)){
                // The menu is rebuilt only when the recycled row's menu type differs from the type
                // this row needs; a matching menu is reused as it is.
                if(itemView.getMenuView().getmMenu().getViewType()!=0){
                    SwipeMenu assistant_menu = new SwipeMenu(context);
                    assistant_menu.setViewType(0);
                    assistant_menu.setContentView(contentView);
                    createMenu(assistant_menu);
                    SwipeMenuListView new_listView = (SwipeMenuListView) parent; // 获到此listview
                    SwipeMenuItem assistant_menuView = new SwipeMenuItem(assistant_menu, new_listView);// 实例menuview
                    assistant_menuView.setOnSwipeItemClickListener(this);
                    itemView.setMenuView(assistant_menuView);
                }
            }else {
                if(itemView.getMenuView().getmMenu().getViewType()!=1){
                    SwipeMenu assistant_menu = new SwipeMenu(context);
                    assistant_menu.setViewType(1);
                    assistant_menu.setContentView(contentView);
                    createMenu(assistant_menu);
                    SwipeMenuListView new_listView = (SwipeMenuListView) parent; // 获到此listview
                    SwipeMenuItem assistant_menuView = new SwipeMenuItem(assistant_menu, new_listView);// 实例menuview
                    assistant_menuView.setOnSwipeItemClickListener(this);
                    itemView.setMenuView(assistant_menuView);
                }
            }
            // Recycled rows are closed so a menu opened on another item does not stay open, and
            // the new position lets menu clicks report this row.
            itemView.closeMenu();
            itemView.setPosition(position);
        }
        // Only a SwipeEnableAdapter inner adapter sets swipe per row; with any other adapter the
        // flag is left unchanged.
        if(innerAdapter instanceof SwipeEnableAdapter){
            itemView.setSwipEnable(((SwipeEnableAdapter) innerAdapter).getSwipEnableByPosition(position));
        }
        return itemView;
    }

    @Override
    public int getViewTypeCount() {
        return innerAdapter.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return innerAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return innerAdapter.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        return innerAdapter.isEnabled(position);
    }

    @Override
    public void onItemClick(SwipeMenuItem menuItem, SwipeMenu menu, int index) {
        if (menuItemClickListener != null) {
            // The position comes from the SwipeMenuItem, which getView keeps current through
            // setPosition.
            menuItemClickListener.onMenuItemClick(
                    menuItem.getPosition(), menu, index);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers register on the inner adapter, so its notifyDataSetChanged reaches the list
        // directly.
        innerAdapter.registerDataSetObserver(observer);
    }

    /**
     * 设置菜单的点击事件监听器
     *
     * @param listener void
     */
    public void setOnSwipeItemClickListener(
            SwipeMenuListView.OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        innerAdapter.unregisterDataSetObserver(observer);
    }
}

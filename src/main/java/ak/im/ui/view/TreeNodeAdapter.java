/*
 * Abstract ListView adapter for a collapsible tree. It flattens the data into sorted BaseNode
 * objects with TreeNodeUtils, keeps allNodes plus the currently visible subset, and indents each
 * row by node level. Subclasses build the row views in getConvertView. Tapping a row toggles that
 * node's expansion, recomputes the visible nodes, and then reports the node at the tapped position
 * to the optional TreeNodeClickListener.
 */
package ak.im.ui.view;

import ak.im.module.BaseNode;
import ak.im.utils.ValueConvertUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

public abstract class TreeNodeAdapter<T> extends BaseAdapter {

    protected Context context;
    //默认展开的层级
    protected int expandLevel;
    //每一级树缩进
    public static final int INDENT_PER_LEVEL = ValueConvertUtils.dip2px(23.0f);

    /**
     * Rebuilt from allNodes after every toggle or refresh; getView positions and clicks index into
     * this list.
     */
    protected List<BaseNode> visibleNodes;

    protected List<BaseNode> allNodes;

    protected LayoutInflater inflater;

    private TreeNodeClickListener treeClickListener;
    public abstract View getConvertView(BaseNode node, int pos, View convertView, ViewGroup parent);

    public TreeNodeAdapter(ListView listView, Context context, List<T> allData, int expandLevel) throws IllegalArgumentException, IllegalAccessException {
        this.context = context;
        this.expandLevel = expandLevel;
        allNodes = TreeNodeUtils.getSortedNodes(allData, expandLevel, false);
        visibleNodes = TreeNodeUtils.filterVisibleNode(allNodes);
        inflater = LayoutInflater.from(context);
        // Replaces any item click listener already set on the list view.
        listView.setOnItemClickListener((parent, view, position, id) -> handleItemClick(parent, view, position, id));
    }

    private void handleItemClick(AdapterView parent, View view, int position, long id) {
        expandOrCollapse(position);
        if(treeClickListener!=null) {
            // Reads visibleNodes after expandOrCollapse has rebuilt it, so this is the node at
            // that position in the updated list.
            treeClickListener.onClick(visibleNodes.get(position),position);
        }
    }

    public void expandOrCollapse(int position) {
        BaseNode n = visibleNodes.get(position);

        if (n != null) {
            // A leaf neither toggles nor refreshes the list, but handleItemClick still calls the
            // listener for it.
            if (n.isLeaf())
                return;

            // 处理当前节点的关闭或展开
            n.setExpand(!n.isExpand());
            //可见节点
            visibleNodes = TreeNodeUtils.filterVisibleNode(allNodes);
            //notify view show
            notifyDataSetChanged();// 刷新视图
        }
    }

    @Override
    public int getCount() {
        return visibleNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseNode node = visibleNodes.get(position);

        convertView = getConvertView(node, position, convertView, parent);

        // 设置内边距
        convertView
                .setPadding(node.getLevel() * INDENT_PER_LEVEL, 3, 3, 3);
        return convertView;
    }
    public  void refreshData(List<T> allData){
        try {
            // Unlike the constructor, passes true to getSortedNodes. An IllegalAccessException is
            // only printed and leaves the previous nodes in place.
            allNodes = TreeNodeUtils.getSortedNodes(allData, expandLevel, true);
            visibleNodes = TreeNodeUtils.filterVisibleNode(allNodes);
            notifyDataSetChanged();// 刷新视图
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void setOnTreeNodeClickListener(TreeNodeClickListener listener){
        this.treeClickListener=listener;

    }
    public interface TreeNodeClickListener{
        void onClick(BaseNode node, int position);
    }


}

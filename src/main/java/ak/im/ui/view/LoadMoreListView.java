/*
 * ListView that asks a listener for more rows when scrolling stops at the bottom, and shows a
 * loading footer until loadComplete is called. It is its own scroll listener: onScroll records
 * where the visible window ends, and onScrollStateChanged checks that once the list comes to rest.
 * The loading flag blocks another request until the caller calls loadComplete.
 */
package ak.im.ui.view;

import ak.im.utils.Log;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import ak.im.R;

/**
 * 自定义ListView，底部能够显示加载更多LOADING操作
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
	View footerView;
	int totalItemCount,lastVisibleIndex;
	//是否加载中
	boolean loading;
	//加载更多接口
	OnLoadListener loadListener;
	private View headerView;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		  LayoutInflater inflater=LayoutInflater.from(context);
		  footerView=inflater.inflate(R.layout.load_more_list_layout, null);
		  footerView.findViewById(R.id.load_layout).setVisibility(View.GONE);
		  addFooterView(footerView);
		  // Because the list listens to itself, a later setOnScrollListener call would replace it
		  // and stop the load trigger.
		  setOnScrollListener(this);
		  headerView = inflater.inflate(R.layout.box_list_head_view,null);
		  addHeaderView(headerView);
	}
	
	/**
	 * 加载完毕
	 */
	public void loadComplete(){
		loading=false;
		footerView.findViewById(R.id.load_layout).setVisibility(View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Position one past the last visible row: first 3 with 7 visible gives 10. When that
		// equals totalItemCount, which counts the header and footer too, the end of the list is on
		// screen.
		lastVisibleIndex=firstVisibleItem+visibleItemCount;
		this.totalItemCount=totalItemCount;
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(totalItemCount==lastVisibleIndex&&scrollState==OnScrollListener.SCROLL_STATE_IDLE){
				if(!loading){
						Log.d("lwx","come ine ");
                        // If no listener is set, the flag stays true and the footer stays visible
                        // until loadComplete.
                        loading=true;
                        footerView.findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
                        if(loadListener!=null){
                        	Log.d("lwx","come inea ");
                            loadListener.onLoad();
                    }
				}
		}
	}

	/**
	 * 设置接口
	 * @param listener
	 */
	public void setInterface(OnLoadListener listener){
		this.loadListener=listener;
	}
	
	/**
	 * 加载更多数据的回调接口
	 */
	public interface OnLoadListener{
		/**
		 * 加载更多
		 */
		public void onLoad();
	}
	
}

/*
 * Base list adapter that backs each row with a map from a shared list and leaves row rendering to
 * subclasses. getView inflates a view only when no recycled one is given. It then runs setupHolder
 * and bindItem, in that order, on that view, and subclasses rely on this order to keep their
 * holder field pointing at the current row. The select-mode flag and the item-check listener are
 * stored here for subclasses to read while binding, so changing either takes effect on the next
 * rebind.
 */
package app.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public abstract class MessageAdapter extends BaseAdapter {

	public List<? extends Map<String, ?>> data;
	public int layoutId;
	public Context context;
	public LayoutInflater inflater;
	public boolean selectMode;
	public OnItemCheckListener listener;
	
	/**
	 * 保存数据
	 * @param data Map列表
	 */
	public MessageAdapter(Context context, List<? extends Map<String, ?>> data, int layoutId) {
		this.context = context;
		this.data = data;
		this.layoutId = layoutId;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * 对bindItem方法的调用，传递它所需要的参数
	 */
	private View inflateAndBind(int position, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			// Inflated without a parent, so the list does not supply layout parameters for the
			// root of the layout.
			convertView = inflater.inflate(layoutId, null);
		}

		setupHolder(convertView);
		bindItem(position, convertView);
		return convertView;
	}

	public List<? extends Map<String, ?>> getData() {
		return this.data;
	}
	
	/**
	 * Hides the view and returns true when its text is empty or made only of space characters. For
	 * example, "  " has two spaces in two characters. A null view returns true with no change.
	 * This method never makes a view visible again, so callers reset visibility before binding.
	 */
	public boolean hideIfEmpty(TextView tv) {
		if (tv == null) {
			return true;
		}
		
		String con = tv.getText().toString();
		int len = con.length();
		int count = 0;
		for (int i = 0; i < len; i ++) {
			if (con.charAt(i) == ' ') {
				count ++;
			}
		}
		
		if (count == len) {
			tv.setVisibility(View.GONE);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Holder模式，子类实现为target获取各子元素
	 * @param target Item布局
	 */
	public abstract void setupHolder(View target);

	/**
	 * 实际上用于为target的各个子元素设置内容
	 * @param position Item位置
	 * @param target Item布局
	 */
	public abstract void bindItem(int position, View target);
	
	public boolean isSelectMode() {
		return this.selectMode;
	}
	
	public void setData(List<? extends Map<String, ?>> newData) {
		this.data = newData;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty rather than failing.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return inflateAndBind(position, convertView, parent, layoutId);
	}
	
	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}
	
	public void setOnItemCheckListener(OnItemCheckListener listener) {
		this.listener = listener;
	}
	
	public interface OnItemCheckListener {
		void onItemCheck(int position);
	}
}

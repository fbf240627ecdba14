package com.torvario.outstanding;

/**
 * SelectBar节点改变监听器
 */
public interface OnChangeListener
{
	/**
	 * 节点改变的时触发
	 * @param nodes
	 * 可变参数列表，代表每个节点位置
	 */
	void onChanged(int... nodes);
}

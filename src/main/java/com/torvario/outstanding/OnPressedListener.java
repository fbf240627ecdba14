package com.torvario.outstanding;

/**
 * Receives the index of the SelectBar node under the finger, or -1 when none is pressed.
 */
public interface OnPressedListener
{
	/**
	 * 选择节点改变时触发
	 * @param node
	 * 选中节点，-1为没有选中
	 */
	void onPressed(int node);
}
